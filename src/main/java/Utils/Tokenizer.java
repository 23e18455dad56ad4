/*
 * Wraps a whitespace-splitting StringTokenizer to read typed tokens one after another, and adds
 * static helpers that split a whole string into String or double arrays.
 */
package Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class Tokenizer {
  private StringTokenizer st;

  public Tokenizer( String s ) {
    st = new StringTokenizer(s);
  }

  /**
   * Throws NoSuchElementException if fewer than numTokens tokens remain.
   */
  public void skip(int numTokens) {
    for (int i=0;i<numTokens;i++) st.nextToken();
  }
  public double nextDouble() {
    return Double.parseDouble(st.nextToken());
  }

  public String next() {
    return st.nextToken();
  }

 public int nextInt() {
    // Integer.decode also accepts hex and octal forms: "0x1F" gives 31 and "010" gives 8.
    return Integer.decode( st.nextToken() );
  }

  public boolean hasNext() {
    return (st.hasMoreTokens());
  }

  static public String[] splitToStrings( String s ) {
    ArrayList<String> a = new ArrayList<String>();
    Tokenizer t = new Tokenizer(s);
    while (t.hasNext()) {
      a.add(t.next());
    }
    return a.toArray(new String[0]);
  }
  static public double[] splitToDoubles( String s ) {
    ArrayList<Double> a = new ArrayList<Double>();
    Tokenizer t = new Tokenizer(s);
    while (t.hasNext()) {
      a.add(t.nextDouble());
    }
    double arr[] = new double[a.size()];
    for (int i=0;i<a.size();i++) {
      arr[i] = a.get(i);
    }
    return arr;
  }

}
