/*
 * Loads a genotype matrix from a binary or text file whose own individual and marker lists may
 * differ from the target IndividualList and MarkerMap. Both loaders produce parallel read arrays,
 * which populateGenotypes maps by ID into a new Genotypes. Along the way it reconciles each
 * marker's read alleles with the shared AlleleMap, modifying that map in place. It moves read
 * alleles to the complementary strand when needed, fills alleles the map lacks, and recodes
 * genotypes whose allele order is reversed.
 */
package Persistency.Factories;

import Model.AlleleMap;
import Model.Genotypes;
import Model.IndividualList;
import Model.MarkerMap;

import Persistency.BinarySignature;

import Utils.FileUtils;
import Utils.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;

public class GenotypesFactory {
  public static Genotypes loadGenotypes(IndividualList individuals,MarkerMap markers,AlleleMap alleleMap,String fileName) throws IOException {
    Log.log( "Loading genotypes [" + fileName + "]" );

    Genotypes genotypes;
    if( BinarySignature.isBinaryFormat( fileName ) ) {
      genotypes = loadBinaryGenotypes(individuals,markers,alleleMap,fileName);
    } else {
      genotypes = loadTextGenotypes(individuals,markers,alleleMap,fileName);
    }

    return genotypes;
  }

  private static Genotypes loadBinaryGenotypes(IndividualList individuals,MarkerMap markers,AlleleMap allmap,String fileName) throws IOException {
    try (DataInputStream in = new DataInputStream( new FileInputStream(fileName) )) {
      byte[] sig = new byte[BinarySignature.BINARY_SIGNATURE.length];
      // Skips the signature. The layout is an int individual count and IDs, an int marker count and
      // IDs, allele 0 and allele 1 bytes per marker, then one genotype byte per marker and
      // individual, marker-major.
      in.read(sig);

      int readNInd = in.readInt();
      String[] readIndividuals = FileUtils.readStringArray(in,readNInd);

      int readNMrk = in.readInt();
      String[] readMarkers = FileUtils.readStringArray(in,readNMrk);

      byte[] a0 = FileUtils.readByteArray(in,readNMrk);
      byte[] a1 = FileUtils.readByteArray(in,readNMrk);

      byte[] readGenotypes = FileUtils.readByteArray(in,readNInd*readNMrk);


      return populateGenotypes(readIndividuals,readMarkers,a0,a1,readGenotypes,individuals,markers,allmap);
    }
  }

  private static Genotypes loadTextGenotypes(IndividualList individuals,MarkerMap markers,AlleleMap allmap,String fileName) throws IOException {
    try (BufferedReader in = new BufferedReader( new FileReader( fileName ) )) {
      // The first three columns are marker ID and two alleles, and the first line is a header, so
      // both are excluded from the counts.
      int nind = FileUtils.columnCount( fileName ) - 3;
      int nmrk = FileUtils.lineCount( fileName ) - 1;
      byte[] readGenotypes = new byte[nind*nmrk];
      String[] readIndividuals = new String[nind];
      String[] readMarkers = new String[nmrk];
      byte[] a0 = new byte[nmrk];
      byte[] a1 = new byte[nmrk];

      // Read the header with the individual IDs
      String line = in.readLine();
      StringTokenizer st = new StringTokenizer(line);
      st.nextToken(); // Skip marker ID col
      st.nextToken(); // Skip ancA col
      st.nextToken(); // Skip ancB col
      for(int ii=0;ii<nind;ii++) {
        readIndividuals[ii] = st.nextToken();
      }

      // Read all the rest of the lines with genotypes
      int li=0;
      while( (line = in.readLine()) != null ) {
        st = new StringTokenizer(line);
        readMarkers[li] = st.nextToken();
        a0[li] = (byte)st.nextToken().charAt(0);
        a1[li] = (byte)st.nextToken().charAt(0);
        for(int ii=0;ii<nind;ii++) {
          // Byte.decode also accepts signed, 0x-hex and leading-zero octal tokens. The flat index
          // li*nind+ii keeps each marker's individuals contiguous.
          readGenotypes[li*nind+ii] = Byte.decode(st.nextToken());
        }
        li++;
      }

      return populateGenotypes(readIndividuals,readMarkers,a0,a1,readGenotypes,individuals,markers,allmap);
    }
  }

  private static Genotypes populateGenotypes(String[] readIndividuals,String[] readMarkers,byte[] a0,byte[] a1,byte[] readGenotypes,
                                             IndividualList individuals,MarkerMap markers,AlleleMap alleleMap) {
    Log.log("readIndividuals " + readIndividuals.length);
    Log.log("readMarkers " + readMarkers.length);
    Log.log("a0 " + a0.length);
    Log.log("a1 " + a1.length);
    Log.log("readGenotypes " + readGenotypes.length);

    Genotypes genotypes = new Genotypes(individuals,markers,alleleMap);
    int nind = individuals.size();
    // mi indexes the read arrays and advances for every read marker, including ones the MarkerMap
    // lacks; myMarker is the target index.
    int mi=0;
    boolean warn=false;
    String warnings = "";
    for(String rmi : readMarkers) {

      if( markers.hasMarker( rmi ) == false ) {
        mi++;
        continue;
      }

      int myMarker = markers.getMarkerIdx( rmi );

      // Determine whether to flip or not
      if( ((complement(a0[mi]) != a1[mi]) &&
           (complement(alleleMap.getAllele0(rmi)) != alleleMap.getAllele1(rmi))) == false) { // strand-ambiguous alleles
        // Reached when either the read pair or the map pair is its own complement, such as A with
        // T, so no strand flip can be decided. warnings keeps only the latest such message.
        warn=true;
        warnings = "WARNING: copmlimentary alleles " + rmi + "\t" + (char)alleleMap.getAllele0(rmi) + "\t" + (char)alleleMap.getAllele1(rmi) + "\n";
      } else if( ( ((complement(a0[mi]) == alleleMap.getAllele0(rmi)) && (complement(a1[mi]) == alleleMap.getAllele1(rmi))) ||
                   ((complement(a1[mi]) == alleleMap.getAllele0(rmi)) && (complement(a0[mi]) == alleleMap.getAllele1(rmi))) ) == true) { // complimentary
        // Both read alleles match the map only after complementing, in either order, so they are
        // moved to the other strand before merging.
        Log.log( "Flipping " + rmi );
        a0[mi] = complement(a0[mi]);
        a1[mi] = complement(a1[mi]);
      }

      // Check to see if there are contradictory maps
      HashSet<Byte> alls = new HashSet<Byte>();
      if( alleleMap.getAllele0(rmi) != AlleleMap.UNKNOWN_VALUE ) alls.add( alleleMap.getAllele0(rmi) );
      if( alleleMap.getAllele1(rmi) != AlleleMap.UNKNOWN_VALUE ) alls.add( alleleMap.getAllele1(rmi) );
      if( a0[mi] != AlleleMap.UNKNOWN_VALUE ) alls.add( a0[mi] );
      if( a1[mi] != AlleleMap.UNKNOWN_VALUE ) alls.add( a1[mi] );
      // More than two distinct known alleles across the map and the read pair cannot be
      // reconciled, so the process exits.
      if( alls.size() > 2 ) {
        StringBuffer ass = new StringBuffer();
        for(byte a : alls) ass.append(" "+(char)a);
        Log.err( "Contradicting allele maps. [" + rmi + "] has " + alls.size() + " alleles: " + ass + "." );
        System.exit( -1 );
      }

      // Merge the allele maps, depending on how many alleles are missing in the old and the read map
      boolean flipOut = false;
      // numMissing gives 0 to 2 unknown alleles per pair. flipOut is set when read allele 0
      // corresponds to the map's allele 1; read alleles fill map gaps.
      int nmiss_old = numMissing(alleleMap.A0[myMarker],alleleMap.A1[myMarker]);
      int nmiss_new = numMissing(a0[mi],a1[mi]);

      // A read pair with both alleles unknown matches no inner case and leaves the map and flipOut
      // unchanged.
      switch( nmiss_old ) {
        case 0:
          switch( nmiss_new ) { 
            case 0:
              // With both pairs complete and at most two alleles in total, read a1 equal to map A0
              // means the order is swapped.
              if( alleleMap.A0[myMarker] == a1[mi] ) flipOut = true;
              break;
            case 1:
              if( a0[mi] != AlleleMap.UNKNOWN_VALUE ) {
                if( a0[mi] != alleleMap.A0[myMarker] ) flipOut = true;
              } else {
                if( a1[mi] != alleleMap.A1[myMarker] ) flipOut = true;
              }
              break;
          }
          break;
        case 1:
          switch( nmiss_new ) { 
            case 0:
              // The map knows one allele, and the read pair supplies the other by matching the
              // known one. Example: map A0 'C' with read 'G','C' sets flipOut and A1 to 'G'.
              if( alleleMap.A0[myMarker] != AlleleMap.UNKNOWN_VALUE ) {
                if( alleleMap.A0[myMarker] != a0[mi] ) {
                  flipOut = true;
                  alleleMap.A1[myMarker] = a0[mi];
                } else {
                  alleleMap.A1[myMarker] = a1[mi];
                }
              } else {
                if( alleleMap.A1[myMarker] == a0[mi] ) {
                  flipOut = true;
                  alleleMap.A0[myMarker] = a1[mi];
                } else {
                  alleleMap.A0[myMarker] = a0[mi];
                }
              }
              break;
            case 1:
              // With one known allele on each side, a read allele equal to the map's known one
              // matches that slot; otherwise it fills the empty slot. flipOut is set whenever the
              // read slot differs from the matched or filled map slot.
              if( alleleMap.A0[myMarker] != AlleleMap.UNKNOWN_VALUE ) {
                if( a0[mi] != AlleleMap.UNKNOWN_VALUE ) {
                  if( a0[mi] != alleleMap.A0[myMarker] ) {
                    flipOut = true;
                    alleleMap.A1[myMarker] = a0[mi];
                  }
                } else {
                  if( a1[mi] != alleleMap.A0[myMarker] ) {
                    alleleMap.A1[myMarker] = a1[mi];
                  } else {
                    flipOut = true;
                  }
                }
              } else {
                if( a0[mi] != AlleleMap.UNKNOWN_VALUE ) {
                  if( a0[mi] != alleleMap.A1[myMarker] ) {
                    alleleMap.A0[myMarker] = a0[mi];
                  } else {
                    flipOut = true;
                  }
                } else {
                  if( a1[mi] != alleleMap.A1[myMarker] ) {
                    flipOut = true;
                    alleleMap.A0[myMarker] = a1[mi];
                  }
                }
              }
              break;
          }
          break;
        case 2:
          // The map knows neither allele, so it takes the read pair unchanged.
          alleleMap.A0[myMarker] = a0[mi];
          alleleMap.A1[myMarker] = a1[mi];
          break;
      }

      // Read all the new genotypes for this markers
      int ii=0;
      for(String rii : readIndividuals) {
        // Individuals outside the target list are skipped but still advance ii, keeping it aligned
        // with the read layout.
        if( individuals.hasIndividual( rii ) ) {
          int myIndi = individuals.getIndividualIdx( rii );
          byte genotype = readGenotypes[mi*readIndividuals.length+ii];
          if( (genotype != Genotypes.UNKNOWN_VALUE) && flipOut ) {
            // Flipping recodes the genotype as a count of the other allele: 0 becomes 2, 2 becomes
            // 0, and 1 stays 1.
            genotype = (byte)(2-genotype);
          }
          genotypes.genotypes[myMarker*nind+myIndi] = genotype;
        } // if individual is in my set
        ii++;
      }
      mi++;
    }
    if( warn ) {
      Log.err("THERE WERE MANY WARNINGS LIKE THIS ONE:");
      Log.err(warnings);
    }

    return genotypes;
  }

  /**
   * Maps a base to its partner on the other DNA strand. Any other byte, including lowercase
   * letters, is returned unchanged.
   */
  private static byte complement(byte a) {
    switch( (char)a ) {
      case 'A': return 'T';
      case 'C': return 'G';
      case 'G': return 'C';
      case 'T': return 'A';
    }
    return a;
  }

  private static int numMissing(byte a0,byte a1) {
    return ((a0 == AlleleMap.UNKNOWN_VALUE) ? 1 : 0) +
          ((a1 == AlleleMap.UNKNOWN_VALUE) ? 1 : 0);
  }
}
