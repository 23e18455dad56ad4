/*
 * Loads each map type from small temporary files through its factory and checks the Parameters
 * reader. The marker map fixes the index order; the physical, genetic, allele and origin maps are
 * keyed by it or by the individual list, and rows for IDs outside them, such as zz and hx, do not
 * show up in the results. The file helper writes text to a fresh temporary file and returns its
 * path.
 */
package Model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Persistency.Factories.AlleleMapFactory;
import Persistency.Factories.GeneticMapFactory;
import Persistency.Factories.MarkerMapFactory;
import Persistency.Factories.OriginMapFactory;
import Persistency.Factories.PhysicalMapFactory;
import Utils.Tokenizer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MapsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private String file(String text) throws Exception {
    File f = tmp.newFile();
    Files.write(f.toPath(), text.getBytes());
    return f.getPath();
  }

  @Test
  public void mapsFollowTheMarkerMapAndInterpolateGeneticPositions() throws Exception {
    // Only the first token of a line becomes the marker ID, so "m1 extra" yields m1.
    MarkerMap markers = MarkerMapFactory.loadMarkerMap(file("m1 extra\nm2\nm3\nm4\nm5\nm6\n"));
    assertEquals(Arrays.asList("m1", "m2", "m3", "m4", "m5", "m6"), Arrays.asList(markers.markerIDs));
    // Rows are marker, chromosome, position; zz is not in the marker map.
    PhysicalMap physical = PhysicalMapFactory.loadPhysicalMap(markers,
        file("m1 2 300\nm2 1 500\nm3 1 100\nm4 2 100\nm5 1 300\nzz 1 1\nm6 2 400\n"));
    // Chromosomes come out ascending even though the file lists chromosome 2 first.
    assertEquals(Arrays.asList(1, 2), physical.chromosomes);
    ArrayList<Integer> order = new ArrayList<Integer>();
    for (int mi : physical.chromosomeIterator(1)) order.add(mi);
    for (int mi : physical.chromosomeIterator(2)) order.add(mi);
    // Within a chromosome markers run by position: chromosome 1 gives m3 (100), m5 (300), m2 (500)
    // as indices 2, 4, 1, and chromosome 2 gives m4, m1, m6 as 3, 0, 5.
    assertEquals(Arrays.asList(2, 4, 1, 3, 0, 5), order);

    // m5 lies between m3 and m2, m4 before m1 is scaled from position 0, and m6 (NaN) after m1
    // takes m1's value.
    GeneticMap genetic = GeneticMapFactory.loadGeneticMap(physical, file("m3 1.0\nm2 5.0\nm1 6.0\nm6 NaN\n"));
    // Worked values: m5 at 300 lies halfway from m3 (100, 1.0) to m2 (500, 5.0), giving 3.0; m4 at
    // 100 is 6.0 × 100/300 = 2.0.
    assertArrayEquals(new double[] { 6.0, 5.0, 1.0, 2.0, 3.0, 6.0 }, genetic.position, 1e-12);

    // A marker with no allele row, m3 here, reads back as 0.
    AlleleMap alleles = AlleleMapFactory.loadAlleleMap(markers, file("m2 CT G\nzz A C\nm1 A G\n"));
    assertEquals('C', alleles.getAllele0("m2"));
    assertEquals('G', alleles.getAllele1("m2"));
    assertEquals('A', alleles.getAllele0("m1"));
    assertEquals(0, alleles.getAllele0("m3"));

    IndividualList haps = new IndividualList(new String[] { "h1", "h2" });
    // Rows are ID, d0, d1 and name; lookup works by ID or by list index, h2 being index 1.
    OriginMap origins = OriginMapFactory.loadOriginMap(haps, file("h2 0.25 0.75 pop1\nhx 0 0 popx\nh1 1 0 pop0\n"));
    assertEquals("pop0", origins.getOrigin("h1").name);
    assertEquals(0.75, origins.getOrigin(1).d1, 0);
    assertEquals(0.25, origins.getOrigin(1).d0, 0);
  }

  @Test
  public void parametersReadKeyValueLinesCommentsAndLists() throws Exception {
    // Keys match regardless of case and surrounding whitespace, 0x10 is read as hex 16 once the
    // trailing comment is dropped, values keep their case, and lines without a colon or with an
    // empty value are not stored.
    Parameters p = new Parameters(file("# a comment line\n Seed :\t0x10 # hex\nmix_pi: 0.5  0.25\n"
        + "Name: Value With Case\nflag: TRUE\nno colon here\nempty:\ndag_files: a.dag b.dag\n"));
    assertEquals(16, p.getInt("SEED"));
    assertArrayEquals(new double[] { 0.5, 0.25 }, Tokenizer.splitToDoubles(p.getString("mix_pi")), 0);
    assertArrayEquals(new String[] { "a.dag", "b.dag" }, Tokenizer.splitToStrings(p.getString("dag_files")));
    assertEquals("Value With Case", p.getString("name"));
    assertTrue(p.getBoolean("flag"));
    assertFalse(p.getBoolean("missing"));
    assertFalse(p.exists("no colon here"));
    assertFalse(p.exists("empty"));
  }
}
