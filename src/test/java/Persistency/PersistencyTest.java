/*
 * Round-trips genotype, haplotype and individual-list tables through the text and binary stores
 * and their factories, then checks that a text table whose alleles are swapped or on the other
 * strand relative to the allele map is recoded on load. inds and markers are shared fixtures,
 * while alleles builds a new map on each call because loading the flipped file writes a missing
 * allele into the map.
 */
package Persistency;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import Model.AlleleMap;
import Model.Genotypes;
import Model.Haplotypes;
import Model.IndividualList;
import Model.MarkerMap;
import Persistency.Factories.GenotypesFactory;
import Persistency.Factories.HaplotypesFactory;
import Persistency.Factories.IndividualListFactory;
import Persistency.Store.GenotypesStore;
import Persistency.Store.HaplotypesStore;
import Persistency.Store.IndividualListStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistencyTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private final IndividualList inds = new IndividualList(new String[] { "i1", "i2" });
  private final MarkerMap markers = new MarkerMap(new String[] { "m1", "m2", "m3" });

  private AlleleMap alleles() {
    // m3's second allele starts unknown, so the flipped-file load has a gap to fill.
    return new AlleleMap(markers, new byte[] { 'A', 'C', 'C' }, new byte[] { 'G', 'T', AlleleMap.UNKNOWN_VALUE });
  }

  private String path(String name) {
    return new File(tmp.getRoot(), name).getPath();
  }

  @Test
  public void storedTablesLoadBackInTextAndBinary() throws Exception {
    Genotypes g = new Genotypes(inds, markers, alleles());
    g.genotypes = new byte[] { 0, 1, 2, Genotypes.UNKNOWN_VALUE, 1, 0 };
    // The map is changed before storing, so stores and loads both see m3's second allele as T.
    g.getAlleleMap().A1[2] = 'T';
    Haplotypes h = new Haplotypes(inds, markers, g.getAlleleMap());
    h.haplotypes = new byte[] { 0, 1, 1, Haplotypes.UNKNOWN_VALUE, 1, 0 };
    GenotypesStore.storeText(g, path("g.txt"));
    GenotypesStore.storeBinary(g, path("g.bin"));
    HaplotypesStore.storeText(h, path("h.txt"));
    HaplotypesStore.storeBinary(h, path("h.bin"));
    IndividualListStore.storeText(inds, path("i.txt"));
    IndividualListStore.storeBinary(inds, path("i.bin"));
    for (String kind : new String[] { ".txt", ".bin" }) {
      // Only the file written by the binary store is reported as binary.
      assertEquals(kind.equals(".bin"), BinarySignature.isBinaryFormat(path("g" + kind)));
      assertArrayEquals(g.genotypes,
          GenotypesFactory.loadGenotypes(inds, markers, g.getAlleleMap(), path("g" + kind)).genotypes);
      assertArrayEquals(h.haplotypes,
          HaplotypesFactory.loadHaplotypes(inds, markers, g.getAlleleMap(), path("h" + kind)).haplotypes);
      assertArrayEquals(inds.individualIDs,
          IndividualListFactory.loadIndividualList(path("i" + kind)).individualIDs);
    }
  }

  /**
   * m1 lists the map's alleles in reverse order, m2 lists them on the other strand, and m3 names
   * the allele the map lacks first. The file has a third column, x, that the list does not hold.
   */
  private String flippedFile(String v1, String v2, String v3) throws Exception {
    File f = tmp.newFile();
    // The columns name i2 before i1, so each value string is ordered i2, x, i1 and the loaded
    // order must come from the list, not the file.
    Files.write(f.toPath(), ("RS A0 A1 i2 x i1\nm1 G A " + v1 + "\nm2 G A " + v2 + "\nm3 G C " + v3 + "\n").getBytes());
    return f.getPath();
  }

  @Test
  public void allelesFlippedAgainstTheMapAreRecoded() throws Exception {
    AlleleMap map = alleles();
    Haplotypes h = HaplotypesFactory.loadHaplotypes(inds, markers, map, flippedFile("1 0 -1", "1 0 0", "0 1 1"));
    // Values are laid out marker by marker, i1 before i2: m1 gives unknown and 0 (file A is map
    // allele 0), m2 maps G and A to C and T giving 0 and 1, and m3 maps C to 0 and G to 1 giving 0
    // and 1.
    assertArrayEquals(new byte[] { Haplotypes.UNKNOWN_VALUE, 0, 0, 1, 0, 1 }, h.haplotypes);
    assertEquals('G', map.getAllele1("m3"));

    map = alleles();
    Genotypes g = GenotypesFactory.loadGenotypes(inds, markers, map, flippedFile("0 2 -1", "2 0 1", "0 1 2"));
    // Swapped allele order turns a count c into 2 − c: m1's 0 becomes 2 and m3's 2 and 0 become 0
    // and 2, while m2, only strand-flipped, keeps 1 and 2.
    assertArrayEquals(new byte[] { Genotypes.UNKNOWN_VALUE, 2, 1, 2, 0, 2 }, g.genotypes);
    assertEquals('G', map.getAllele1("m3"));
  }
}
