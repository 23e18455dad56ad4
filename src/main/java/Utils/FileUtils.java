/*
 * Provides helpers that count the lines and first-line columns of text files, and that read or
 * write fixed-length arrays on binary streams, with strings stored as zero-terminated byte runs.
 */
package Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class FileUtils {

  static public int lineCount( String filename ) throws IOException {
    int lineCount=0;
    BufferedReader in = new BufferedReader(new FileReader(filename));
    while (in.readLine()!=null) { lineCount++; }
    in.close();
    return lineCount;
  }
  static public int columnCount( String filename ) throws IOException {
    int columnCount=0;
    try (BufferedReader in = new BufferedReader(new FileReader(filename))) {
      // Columns are the whitespace-separated tokens of the first line only; in an empty file
      // readLine returns null and the StringTokenizer constructor throws NullPointerException.
      StringTokenizer tok = new StringTokenizer(in.readLine());
      while (tok.hasMoreTokens()) {
        columnCount++;
        tok.nextToken();
      }
    }
    return columnCount;
  }

  static public String[] readStringArray( DataInputStream s, int length ) throws IOException {
    String[] arr = new String[length];
    for (int i=0;i<length;i++) {
      StringBuffer sb = new StringBuffer();
      byte c=-1;
      while (c!=0) {
        c = s.readByte();
        if (c!=0) {
          sb.append((char)(c & 0xFF));
        }
        arr[i] = sb.toString();
      }
    }
    return arr;
  }

  static public void writeStringArray(DataOutputStream out, String data[]) throws IOException {
    for (int i=0;i<data.length;i++) {
      String s = data[i];
      for (int j=0;j<s.length();j++) {
        // Only the low 8 bits of each char are written, then a zero terminator, so a string
        // containing a zero char would be split on reading.
        out.write((byte) s.charAt(j));
      }
      out.write(0);
    }
  }

  /**
   * Each int is read as four big-endian bytes, the DataInputStream format, so the caller must know
   * the count in advance.
   */
  static public int[] readIntArray( DataInputStream s, int length ) throws IOException {
    int i[] = new int[length];
    for (int j=0;j<length;j++) {
      i[j] = s.readInt();
    }
    return i;
  }

  static public double[] readDoubleArray( DataInputStream s, int length ) throws IOException {
    double i[] = new double[length];
    for (int j=0;j<length;j++) {
      i[j] = s.readDouble();
    }
    return i;
  }

  static public byte[] readByteArray( DataInputStream s, int length ) throws IOException {
    byte[] i = new byte[length];
    for (int j=0;j<length;j++) {
      i[j] = s.readByte();
    }
    return i;
  }
}
