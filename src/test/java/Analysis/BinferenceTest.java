/*
 * Runs the program's main entry on the example parameter files and checks what it prints and
 * writes. run copies a parameter file, appends output paths inside a fresh temporary folder plus
 * any extra lines, captures standard output while main runs and returns it. printed pulls the
 * number after a label from that text, and lines reads the results or summary file back from the
 * folder the last run used, so run must come first in each test. One test instead starts a
 * separate Java process to check the usage message and exit status.
 */
package Analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Binference.main on the example set, with the outputs in a temporary folder.
 */
public class BinferenceTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File dir;

  /** Runs main on the example parameter file plus the extra lines; returns what it printed. */
  private String run(String params, String... extra) throws Exception {
    // Each run gets its own folder, so files from an earlier run in the same test are never read
    // back by mistake.
    dir = tmp.newFolder();
    StringBuilder sb = new StringBuilder(new String(Files.readAllBytes(Paths.get(params))));
    // The leading newline keeps the first appended key on its own line even when the example file
    // lacks a trailing newline.
    sb.append("\nout_results_file: " + dir + "/results.txt\nout_summary_file: " + dir + "/summary.txt\n");
    for (String line : extra) sb.append(line).append("\n");
    File p = new File(dir, "run.params");
    Files.write(p.toPath(), sb.toString().getBytes());
    // The real stream is saved and restored in finally, so a failing main does not leave later
    // tests printing into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      Binference.main(new String[] { p.getPath() });
    } finally {
      System.setOut(out);
    }
    return buf.toString();
  }

  /**
   * Relies on dir having been set by the most recent run call.
   */
  private List<String> lines(String name) throws Exception {
    return Files.readAllLines(new File(dir, name).toPath());
  }

  private double printed(String output, String label) {
    // The label is quoted so characters such as parentheses match literally; \s* accepts a tab or
    // spaces before the value, and only the first occurrence in the output is used.
    Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*(\\S+)").matcher(output);
    // The label doubles as the failure message, so a missing line names what was looked for.
    assertTrue(label, m.find());
    return Double.parseDouble(m.group(1));
  }

  @Test
  public void forwardBackwardScoresExactAndPartialMatches() throws Exception {
    // s1 is called (0,1) at rs1-rs3 and (0,0) at rs4-rs5; against these true pairs rs1 shares one
    // ancestry, rs3 matches unordered and rs5 shares none.
    File truth = tmp.newFile("true_ori.txt");
    Files.write(truth.toPath(), "rs1 1 1\nrs2 0 1\nrs3 1 0\nrs4 0 0\nrs5 1 1\n".getBytes());
    // Worked scores: exact matches are rs2, rs3 (unordered) and rs4, giving 3/5 = 0.6; partial
    // credit adds 0.5 for rs1, giving 3.5/5 = 0.7.
    String out = run("example/files.params", "true_ori_file: " + truth);
    assertEquals(0.6, printed(out, "acc\t"), 1e-12);
    assertEquals(0.7, printed(out, "part_acc\t"), 1e-12);
    // The summary file holds acc, then part_acc, then a log_like line whose value must be
    // negative.
    List<String> summary = lines("summary.txt");
    assertEquals(0.6, Double.parseDouble(summary.get(0)), 1e-12);
    assertEquals(0.7, Double.parseDouble(summary.get(1)), 1e-12);
    assertTrue(summary.get(2).startsWith("log_like\t-"));
    List<String> results = lines("results.txt");
    assertEquals(6, results.size());
    // Only prefixes are compared, so columns beyond those shown can change without failing.
    assertTrue(results.get(1).startsWith("rs1\t1.0\t1\t0\t0.5\t0\t1.0"));
    assertTrue(results.get(2).startsWith("rs2\t6.0\t1\t1\t1.0\t0.5\t0.5"));
    assertTrue(results.get(5).startsWith("rs5\t31.0\t0\t0\t0\t0\t1.0\t1.0\t0"));
  }

  @Test
  public void unscaledPassAgreesWithScaledOnProbabilityOfGenotype() throws Exception {
    String out = run("example/files.params", "unscaled: true");
    double alpha = printed(out, "alpha_sum (P(G))=");
    // The summary's log_like value is a natural log, so exp turns it back into P(G) for comparison
    // with the unscaled sums.
    double pg = Math.exp(Double.parseDouble(lines("summary.txt").get(2).split("\t")[1]));
    assertEquals(pg, alpha, 1e-12);
    assertEquals(pg, printed(out, "beta_sum  (P(G))="), 1e-12);
    assertEquals(pg, printed(out, "Total scalar product (P(G)): "), 1e-12);
  }

  @Test
  public void viterbiCallsTheTrueAncestries() throws Exception {
    // No truth file is appended here, so scoring uses whatever the example parameter file names.
    String out = run("example/files.params", "viterbi: true");
    assertTrue(out.contains("Using VITERBI"));
    assertEquals(1.0, printed(out, "acc\t"), 0);
    assertEquals(1.0, printed(out, "part_acc\t"), 0);
    assertEquals(6, lines("results.txt").size());
  }

  @Test
  public void dagsWithDifferentEdgeCountsAtALevelAreDecoded() throws Exception {
    // This anc1 has two edges at rs3 where anc0 has three, so anc0's third edge there has no
    // counterpart in anc1.
    File dag = tmp.newFile("anc1.dag");
    Files.write(dag.toPath(), ("level marker parent child allele count\n0 rs1 0 0 1 7\n0 rs1 0 1 0 3\n"
        + "1 rs2 0 0 1 7\n1 rs2 1 0 1 1\n1 rs2 1 1 0 2\n2 rs3 0 0 1 8\n2 rs3 1 1 0 2\n"
        + "3 rs4 0 0 1 8\n3 rs4 1 0 0 2\n4 rs5 0 0 1 8\n4 rs5 0 1 0 2\n").getBytes());
    // Both DAG paths go on one space-separated line.
    String out = run("example/files.params", "dag_files: example/anc0.dag " + dag);
    assertEquals(1.0, printed(out, "acc\t"), 0);
    assertEquals(6, lines("results.txt").size());
  }

  @Test
  public void synthesizedGenotypeIsScoredAgainstTheDrawnHaplotypes() throws Exception {
    // With mix_pi[0] = 1 every strand is drawn from the first source (h1/h2, ancestry 0).
    String out = run("example/synth.params", "mix_pi: 1.0 0.0");
    assertTrue(out.contains("Synthesizing genotypes from [h1] and [h3]"));
    assertEquals(1.0, printed(out, "acc\t"), 0);
    List<String> results = lines("results.txt");
    assertEquals(6, results.size());
    for (String row : results.subList(1, 6))
      assertEquals("1.0", row.split("\t")[5]);
    assertEquals(3, lines("summary.txt").size());
  }

  @Test
  public void wrongArgumentsPrintUsage() throws Exception {
    // A child process is used so its exit status can be read; it needs compiled classes under
    // target/classes relative to the working directory.
    String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    for (String[] args : new String[][] { {}, { "-h" } }) {
      List<String> cmd = new ArrayList<String>(Arrays.asList(java, "-cp", "target/classes", "Analysis.Binference"));
      cmd.addAll(Arrays.asList(args));
      // Standard error is merged in, so the usage text is found whichever stream carries it.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      // Output is read to the end before waitFor, so a full pipe cannot stall the child.
      String out = new String(p.getInputStream().readAllBytes());
      assertEquals(255, p.waitFor());
      assertTrue(out.contains("Usage: Analysis.Binference param_file"));
    }
  }
}
