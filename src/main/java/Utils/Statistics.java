/*
 * Keeps a process-wide, synchronized registry of statistics keyed by string, stored in static maps
 * that all callers share. Aggregates keep a running sum and count per key for averages. Samples
 * keep every value per key for max, min and percentile queries. Timers record a start time in
 * timeStart, and timeEnd adds the elapsed milliseconds and a count, so for each key a timeStart
 * must come before its timeEnd.
 */
package Utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Vector;

public class Statistics {

  public static synchronized void reportAggregate( String key, double y ) {
    // The value is added to the sum and the count goes up by one, so reporting 2 and then 4 gives
    // an average of 3.
    addToKey( values, key, y );
    addToKey( counts, key, 1 );
  }
  public static synchronized void reportSample( String key, double value ) {
    if (!sampleMap.containsKey(key)) {
      sampleMap.put( key, new Vector<Double>() );
    }
    sampleMap.get(key).add(value);
  }
  /**
   * Returns -1 if the key was never sampled and 0 for a key emptied by resetSample.
   */
  public static synchronized double getLastReportedSample(String key) {
    if (!sampleMap.containsKey(key)) {
      return -1;
    } 
    if (sampleMap.get(key).size()==0) return 0;
    return sampleMap.get(key).lastElement();
  }

  public static synchronized void resetAggregate( String key ) {
    values.remove(key);
    counts.remove(key);
  }
  /**
   * Unlike resetAggregate, this keeps the key present with an empty list, so lookups no longer
   * return -1.
   */
  public static synchronized void resetSample( String key ) {
    sampleMap.put(key, new Vector<Double>());
  }

  public static synchronized double getSampleMax( String key ) {       
    if (!sampleMap.containsKey(key)) {
      return -1;
    } 
    // A sorted copy is used, so the stored list keeps its reporting order for getLastReportedSample.
    Vector<Double> m = new Vector<Double>(sampleMap.get( key ));
    if (m.size()==0) return 0;
    Collections.sort(m);
    return m.lastElement();
  }

  public static synchronized double getSampleMin( String key ) {       
    if (!sampleMap.containsKey(key)) {
      return -1;
    } 
    Vector<Double> m = new Vector<Double>(sampleMap.get( key ));
    if (m.size()==0) return 0;
    Collections.sort(m);
    return m.firstElement();
  }

  public static synchronized double getSamplePercentile( String key,double p ) {       
    if (!sampleMap.containsKey(key)) {
      return -1;
    } 
    Vector<Double> m = new Vector<Double>(sampleMap.get(key));
    Collections.sort(m);
    if (m.size()==0) return 0;
    // The index is floor(size * p): with 10 samples and p 0.5 it is index 5, the sixth smallest. p
    // of 1 gives the largest.
    return m.get(Math.min((int)(m.size()*p), m.size()-1));
  }

  public static synchronized double average( String key ) {
    if (!values.containsKey( key )) {
      return 0.0;
    }
    // values and counts are always updated together in reportAggregate and cleared together in
    // resetAggregate, so counts holds the key whenever values does.
    return ((double)values.get( key ))/((double)counts.get(key));
  }
 
  public static synchronized double getCumulative( String key ) {
    if (!values.containsKey( key )) return 0.0;
    return values.get( key );
  }

  public static synchronized double getCounts( String key ) {
    if (!counts.containsKey( key )) return 0.0;
    return counts.get( key );
  }

  /**
   * Returns -1 when the key was never timed; otherwise it returns the mean elapsed milliseconds
   * per start/end pair.
   */
  public static synchronized double getAvgTime( String key ) {
    if (!timeValues.containsKey( key )) {
      return -1;
    }
    return (double)timeValues.get(key)/(double)timeCounts.get( key );
  }

  public static synchronized void timeStart( String key ) {
    timeValuesStart.put( key, System.currentTimeMillis() );
  }

  public static synchronized void timeEnd( String key ) {
    // Without a prior timeStart for the key, get returns null and unboxing throws
    // NullPointerException; removing the entry pairs each start with exactly one end.
    long t = System.currentTimeMillis()-timeValuesStart.get( key );
    timeValuesStart.remove( key );
    addToKey( timeValues, key, t );
    addToKey( timeCounts, key, 1 );
  }

  /**
   * There are three overloads because the maps hold different boxed types; each starts a missing
   * key at zero and then adds y.
   */
  private static synchronized void addToKey( HashMap<String,Integer> values, String key, int y ) {
    if (!values.containsKey( key )) {
      values.put( key, 0 );
    }
    values.put( key, values.get(key)+y );
  }
  private static synchronized void addToKey( HashMap<String,Double> values, String key, double y ) {
    if (!values.containsKey( key )) {
      values.put( key, 0.0 );
    }
    values.put( key, values.get(key)+y );
  }
  private static synchronized void addToKey( HashMap<String,Long> values, String key, long y ) {
    if (!values.containsKey( key )) {
      values.put( key, 0L );
    }
    values.put( key, values.get(key)+y );
  }

  /**
   * values and counts back the aggregates, timeValues and timeCounts hold timer totals,
   * timeValuesStart holds timers that have started but not ended, and sampleMap holds the samples.
   */
  static private HashMap<String,Double> values = new HashMap<String,Double>();
  static private HashMap<String,Integer> counts = new HashMap<String,Integer>();
  static private HashMap<String,Long> timeValues = new HashMap<String,Long>();
  static private HashMap<String,Long> timeValuesStart = new HashMap<String,Long>();
  static private HashMap<String,Integer> timeCounts = new HashMap<String,Integer>();
  static private HashMap<String,Vector<Double> > sampleMap = new HashMap<String,Vector<Double> >();

}
