/*
 * Checks how BeagleDag links edges of consecutive levels and how it parses DAG text. The first
 * test rebuilds, by brute force, the pairs of edges where an edge's child node is the next edge's
 * parent, and compares their count, order, alleles and probabilities with the forward and reverse
 * pair lists, which are addressed per level through StartEnd ranges. The second test loads a
 * hand-written file to check header and comment skipping, node totals, allele frequencies and the
 * out-of-range error text.
 */
package Model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BeagleDagTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void edgePairsJoinConnectedEdgesWithTheirTakingProbability() {
    for (String file : new String[] { "example/anc0.dag", "example/anc1.dag" }) {
      BeagleDag dag = new BeagleDag(file);
      // Level 0 has no earlier level to pair with, so its forward range is empty.
      assertEquals(0, dag.fwd_level_coords.get(0).end - dag.fwd_level_coords.get(0).start);
      int total = 0;
      for (int t = 1; t < dag.numLevels(); t++) {
        // Every edge of level t-1 in the examples has a child node with edges leaving it.
        double[] leaving = new double[dag.numEdgesAtLevel(t - 1)];
        int connected = 0;
        for (BeagleDag.Edge e1 : dag.edges_by_level.get(t - 1))
          for (BeagleDag.Edge e2 : dag.edges_by_level.get(t))
            if (e1.child_node_index == e2.parent_node_index) connected++;
        assertEquals(connected, dag.numFwdTransitions(t));
        BeagleDag.StartEnd fwd = dag.fwd_level_coords.get(t);
        BeagleDag.StartEnd rev = dag.rev_level_coords.get(t);
        int last_index2 = -1;
        // The forward and reverse ranges of a level hold the same number of pairs, so k indexes
        // both.
        for (int k = 0; k < connected; k++) {
          BeagleDag.EdgePair p = dag.fwd_edge_pairs.get(fwd.start + k);
          BeagleDag.Edge e1 = dag.getEdge(t - 1, p.edge_index1);
          BeagleDag.Edge e2 = dag.getEdge(t, p.edge_index2);
          assertEquals(t - 1, p.level1);
          assertEquals(t, p.level2);
          assertEquals(e1.child_node_index, e2.parent_node_index);
          // A child node is looked up at the level of the edge entering it, not the next level.
          assertSame(dag.getNode(t - 1, e1.child_node_index), dag.getChildNode(e1));
          assertSame(dag.getChildNode(e1), dag.getParentNode(e2));
          assertEquals(e1.allele, p.allele1);
          assertEquals(e2.allele, p.allele2);
          leaving[p.edge_index1] += p.prob;
          BeagleDag.EdgePair r = dag.rev_edge_pairs.get(rev.start + k);
          // Within a level the reverse list is ordered by second edge index; last_index2 restarts
          // at -1 for every level.
          assertEquals(true, r.edge_index2 >= last_index2);
          last_index2 = r.edge_index2;
          assertEquals(p.prob, dag.probFwd(t, k), 0);
        }
        for (double sum : leaving) assertEquals(1.0, sum, 1e-12);
        total += connected;
      }
      // Every pair belongs to some level from 1 on, so the per-level counts add up to both list
      // sizes.
      assertEquals(total, dag.fwd_edge_pairs.size());
      assertEquals(total, dag.rev_edge_pairs.size());
    }
  }

  @Test
  public void loadingSkipsHeaderAndCommentsAndSumsCounts() throws Exception {
    File f = tmp.newFile("t.dag");
    // The first line is skipped as a header even though it starts like a data row, and the blank
    // line and both comment forms are ignored.
    Files.write(f.toPath(), ("0 header line that is never parsed\n# a comment\n"
        + "0 m1 0 0 1 30\n0 m1 0 1 0 70 # trailing comment\n\n"
        + "1 m2 0 0 0 30\n1 m2 1 0 1 10\n1 m2 1 1 0 60\n").getBytes());
    BeagleDag dag = new BeagleDag(f.getPath());
    assertEquals(2, dag.numLevels());
    assertEquals("m2", dag.getMarker(1));
    // Level 0 counts 30 + 70 give 100 people, and allele 1 carries 30 of them, so allele_freqs[0]
    // is 0.3; at level 1 allele 1 carries 10, giving 0.1.
    assertEquals(100, dag.num_people);
    assertEquals(0.3, dag.allele_freqs[0], 1e-12);
    assertEquals(0.1, dag.allele_freqs[1], 1e-12);
    // Node totals sum the counts of edges entering them: child node 0 gets 30 + 10 = 40, child
    // node 1 gets 60.
    assertEquals(40, dag.getNode(1, 0).total_count);
    assertEquals(60, dag.getNode(1, 1).total_count);
    assertEquals(3, dag.numEdgesAtLevel(1));
    assertEquals(60, dag.getEdge(1, 2).count);
    // The second level-1 pair joins level-0 edge 1 (child node 1) to level-1 edge 1, which takes
    // 10 of the 70 leaving that node, so 1/7.
    assertEquals(1.0 / 7, dag.fwd_edge_pairs.get(dag.fwd_level_coords.get(1).start + 1).prob, 1e-12);
    try {
      dag.getEdge(1, 3);
      fail("edge index past the level was accepted");
    } catch (RuntimeException expected) {
      assertEquals("Illegal edge index 3 num_edges=3 for level=1", expected.getMessage());
    }
    // A one-level file with a plain-word header still gives 100 people and the same frequency.
    Files.write(f.toPath(), "header\n0 m1 0 0 1 30\n0 m1 0 1 0 70\n".getBytes());
    dag = new BeagleDag(f.getPath());
    assertEquals(2, dag.numEdgesAtLevel(0));
    assertEquals(100, dag.num_people);
    assertEquals(0.3, dag.allele_freqs[0], 1e-12);
  }
}
