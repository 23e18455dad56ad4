/*
 * Writes a Haplotypes object to a file as a tab-separated text table or in a binary layout,
 * matching the genotype writer except for the data values. The text form has a header of RS, A0,
 * A1 and the individual IDs, then per marker its two allele characters and each individual's
 * haplotype value, with a newline after every row including the last. The binary form has the
 * signature, an int count followed by zero-terminated individual names, the same for markers, the
 * A0 and A1 allele fields, then the raw haplotypes bytes.
 */
package Persistency.Store;

import Model.AlleleMap;
import Model.Haplotypes;
import Model.IndividualList;
import Model.MarkerMap;

import Persistency.BinarySignature;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class HaplotypesStore {
  public static void storeText( Haplotypes h, String filename ) throws IOException {
    BufferedWriter out = new BufferedWriter(new FileWriter(filename));
      
    out.write( "RS\tA0\tA1" );
    for (String indiv : h.getIndividualList() ) {
      out.write( "\t" + indiv );
    }
    out.write( "\n" );
    MarkerMap markerMap = h.getMarkerMap();
    AlleleMap alleleMap = h.getAlleleMap();
    int idx=0;
    for (String markerID : markerMap ) { 
      out.write( markerID + "\t" 
                  + (char) alleleMap.getAllele0(markerID) + "\t" 
                  + (char) alleleMap.getAllele1(markerID) );
      for (int indivIdx=0; indivIdx<h.getNumIndividuals();indivIdx++) {
        // idx counts markers in iteration order and is the second index of getHaplotype, the
        // individual being the first.
        out.write( "\t" + h.getHaplotype( indivIdx, idx ) );
      }
      out.write( "\n" );
      idx++;
    }
    out.close();
  }

  public static void storeBinary( Haplotypes h, String filename ) throws IOException {
    DataOutputStream out = new DataOutputStream( new FileOutputStream(filename) );
    out.write(BinarySignature.BINARY_SIGNATURE);

    // Individuals
    IndividualList indivList =  h.getIndividualList();
    int len = indivList.size();
    out.writeInt(len);
    // A single zero byte closes each name, so names must not themselves contain a zero byte or a
    // reader would split them.
    byte terminator[] = { 0 };
    for (String indiv : indivList ) {
      byte[] arr = indiv.getBytes();
      out.write(arr);
      out.write(terminator);
    }

    // Markers
    MarkerMap markerList = h.getMarkerMap();
    len = markerList.size();
    out.writeInt(len);
    for (String marker : markerList ) {
      byte[] arr = marker.getBytes();
      out.write(arr);
      out.write(terminator);
    }

    // AlleleMap
    out.write(h.getAlleleMap().A0);
    out.write(h.getAlleleMap().A1);

    // Haplotypes
    out.write( h.haplotypes );
      
    out.close();
  }
}
