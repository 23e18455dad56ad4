/*
 * Loads a pair of allele codes per marker from either the binary or the whitespace-delimited text
 * layout, chosen by the signature check. Both loaders read every record into parallel arrays in
 * file order. copyMarkers then scatters them into arrays sized and indexed by the supplied
 * MarkerMap, and the returned AlleleMap is built on that map.
 */
package Persistency.Factories;

import Model.AlleleMap;
import Model.MarkerMap;

import Persistency.BinarySignature;

import Utils.FileUtils;
import Utils.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;

public class AlleleMapFactory {

/*
 * Load an allele map from a binary or text file, keeping only the markers in the marker map.
 */

  public static AlleleMap loadAlleleMap(MarkerMap markers,String fileName) throws IOException {
    Log.log( "Loading allele map [" + fileName + "]." );

    AlleleMap alleleMap;
    if( BinarySignature.isBinaryFormat( fileName ) ) {
      alleleMap = loadBinaryAlleleMap(markers,fileName);
    } else {
      alleleMap = loadTextAlleleMap(markers,fileName);
    }
    
    return alleleMap;
  }

  private static AlleleMap loadBinaryAlleleMap(MarkerMap markers,String inputFileName) throws IOException {
    try (DataInputStream in = new DataInputStream(new FileInputStream(inputFileName))) {
      byte[] signature = new byte[BinarySignature.BINARY_SIGNATURE.length];
      // Skips the 12-byte signature. The layout after it is an int count, that many marker IDs, then
      // two byte arrays of that length holding allele 0 and allele 1.
      in.read(signature);
      int num = in.readInt();
      String[] mrks = FileUtils.readStringArray(in,num);
      byte[] a0 = FileUtils.readByteArray(in,num);
      byte[] a1 = FileUtils.readByteArray(in,num);

      byte[] A0 = new byte[markers.size()];
      byte[] A1 = new byte[markers.size()];
      copyMarkers(mrks,a0,a1,markers,A0,A1);
      return new AlleleMap( markers,A0,A1 );
    }
  }

  private static AlleleMap loadTextAlleleMap(MarkerMap markers,String inputFileName) throws IOException {
    try (BufferedReader in = new BufferedReader( new FileReader( inputFileName ) )) {

      int num = FileUtils.lineCount( inputFileName );
      String[] mrks = new String[num];
      byte[] a0 = new byte[num];
      byte[] a1 = new byte[num];

      int i=0;
      String line = null;
      while ( (line = in.readLine() ) != null ) {
        StringTokenizer st = new StringTokenizer( line );
        mrks[i] = st.nextToken();
        // Only the first character of each allele token is kept, so a token "AG" is stored as 'A'.
        a0[i] = (byte)st.nextToken().charAt(0);
        a1[i] = (byte)st.nextToken().charAt(0);
        i++;
      }

      byte[] A0 = new byte[markers.size()];
      byte[] A1 = new byte[markers.size()];
      copyMarkers(mrks,a0,a1,markers,A0,A1);
      return new AlleleMap( markers,A0,A1 );
    }
  }

  /**
   * Markers absent from the map are dropped. Map markers missing from the file keep the byte
   * default 0, and a repeated ID keeps its last record.
   */
  private static void copyMarkers(String[] mrks,byte[] a0,byte[] a1,MarkerMap markers, byte[] A0,byte[] A1) {
    for(int i=0;i<mrks.length;i++) {
      if( markers.hasMarker( mrks[i] ) ) {
        int mi = markers.getMarkerIdx( mrks[i] );
        A0[mi] = a0[i];
        A1[mi] = a1[i];
      }
    }
  }
}
