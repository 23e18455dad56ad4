/*
 * Statistics is used through static calls, so the key is named after this test to stay apart from
 * samples other tests report under the same process; the median of 5, 9 and 2 is 5, the last one
 * reported is 2, and every query returns 0 after a reset.
 */
package Utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {
  @Test
  public void sampleQueriesKeepReportingOrderAndAnswerAfterReset() {
    String key = "StatisticsTest.samples";
    Statistics.reportSample(key, 5);
    Statistics.reportSample(key, 9);
    Statistics.reportSample(key, 2);
    assertEquals(9, Statistics.getSampleMax(key), 0);
    assertEquals(2, Statistics.getSampleMin(key), 0);
    assertEquals(5, Statistics.getSamplePercentile(key, 0.5), 0);
    assertEquals(2, Statistics.getLastReportedSample(key), 0);
    Statistics.resetSample(key);
    assertEquals(0, Statistics.getSampleMax(key), 0);
    assertEquals(0, Statistics.getSampleMin(key), 0);
    assertEquals(0, Statistics.getLastReportedSample(key), 0);
  }
}
