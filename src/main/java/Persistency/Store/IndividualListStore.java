/*
 * Saves an individual list either as text, one ID per line with a newline after each, or as
 * binary: the signature, an int count, then each ID's bytes closed by a zero byte.
 */
package Persistency.Store;

import Model.IndividualList;

import Persistency.BinarySignature;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class IndividualListStore {
  public static void storeText( IndividualList indivList, String filename ) throws IOException {
    BufferedWriter out = new BufferedWriter(new FileWriter(filename));
    for (String entry : indivList ) {
      out.write(entry);
      out.write("\n");
    }
    out.close();
  }

  public static void storeBinary( IndividualList indivList, String filename ) throws IOException {
    DataOutputStream out = new DataOutputStream( new FileOutputStream(filename) );
    out.write(BinarySignature.BINARY_SIGNATURE);
    int len = indivList.size();
    out.writeInt(len);
    // The terminator is what lets readers find the end of each variable-length ID.
    byte terminator[] = { 0 };
    for (String entry : indivList ) {
      byte[] arr = entry.getBytes();
      out.write(arr);
      out.write(terminator);
    }
    out.close();
  }
}
