/*
 * Writes a Genotypes object to a file as either a tab-separated text table or a binary layout. The
 * text form has a header row of RS, A0, A1 and the individual IDs, then one row per marker with
 * its two allele characters and each individual's genotype. The binary form has the shared
 * signature, then count-prefixed, zero-terminated individual and marker names, then the allele
 * map's A0 and A1 fields, then the genotypes field. Each method opens, writes and closes its file
 * within the one call.
 */
package Persistency.Store;

import Model.AlleleMap;
import Model.Genotypes;
import Model.IndividualList;
import Model.MarkerMap;

import Persistency.BinarySignature;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

public class GenotypesStore {
  public static void storeText( Genotypes g, String filename ) throws IOException {
    BufferedWriter out = new BufferedWriter(new FileWriter(filename));

    out.write( "RS\tA0\tA1" );
    for (String indiv : g.getIndividualList() ) {
      out.write( "\t" + indiv );
    }
    out.write( "\n" );
    MarkerMap markerMap = g.getMarkerMap();
    AlleleMap alleleMap = g.getAlleleMap();
    int idx=0;
    for (String markerID : markerMap ) { 
      // The allele codes are cast to char, so each stored value is written as a character rather
      // than a number.
      out.write( markerID + "\t" 
                  + (char) alleleMap.getAllele0(markerID) + "\t" 
                  + (char) alleleMap.getAllele1(markerID) );
      // idx is the marker's position in iteration order, passed as the second index of
      // getGenotype, so iteration order must match the marker indexing.
      for (int indivIdx=0; indivIdx<g.getNumIndividuals();indivIdx++) {
        out.write( "\t" + g.getGenotype( indivIdx, idx ) );
      }
      // No newline follows the last marker row, so the text file has no trailing newline; the
      // limit comes from the allele map's marker map.
      if (idx<alleleMap.getMarkerMap().size()-1) {
        out.write( "\n" );
      }

      idx++;
    }
    out.close();
  }

  public static void storeBinary( Genotypes g, String filename ) throws IOException {
    DataOutputStream out = new DataOutputStream( new FileOutputStream(filename) );
    out.write(BinarySignature.BINARY_SIGNATURE);

    // Individuals
    IndividualList indivList =  g.getIndividualList();
    int len = indivList.size();
    out.writeInt(len);
    // Each name is written as default-charset bytes plus one zero byte, the layout
    // FileUtils.readStringArray reads back.
    byte terminator[] = { 0 };
    for (String indiv : indivList ) {
      byte[] arr = indiv.getBytes();
      out.write(arr);
      out.write(terminator);
    }

    // Markers
    MarkerMap markerList = g.getMarkerMap();
    // The count comes before the names so that a reader knows how many zero-terminated strings to
    // read.
    len = markerList.size();
    out.writeInt(len);
    for (String marker : markerList ) {
      byte[] arr = marker.getBytes();
      out.write(arr);
      out.write(terminator);
    }

    // AlleleMap
    out.write(g.getAlleleMap().A0);
    out.write(g.getAlleleMap().A1);

    // Genotypes
    out.write( g.genotypes );
      
    out.close();
  }
}
