/*
 * Synthesizes one genotype row by mixing the haplotypes of two sources, i and j. Two strands, A
 * and B, walk the markers; before each marker a strand may switch source with a probability that
 * grows with the genetic distance from the previous marker. A new source is i with probability
 * mixTheta0 and otherwise j. Strand A reads haplotype column i or j and strand B reads
 * column i+1 or j+1. The per-marker origin pair is written into the caller's origins map, and the
 * observed source fractions and mean distance per transition go into params.
 */
package Utils;

import Model.GeneticMap;
import Model.Genotypes;
import Model.Haplotypes;
import Model.IndividualList;
import Model.MarkerMap;
import Model.OriginMap;

import java.util.HashMap;
import java.util.Random;

public class BinferenceUtils {
  /**
   * pi holds the fraction of strand-marker picks taken from i and from j; lambda holds the last
   * marker position divided by the number of switches.
   */
  static public class Params { public double pi[]; public double lambda; }

  static public byte[] synthesizeGenotype( OriginMap originMap, 
      MarkerMap markerMap,
      GeneticMap geneticMap,
      double theta, double mixTheta0,
      IndividualList indivList, Haplotypes haplotypes,
      int i, int j, int randomSeed, Params params, 
      HashMap<String,int[]> origins ) throws Exception {
    Log.log( "Synthesizing genotypes from [" + indivList.getIndividualID(i) + "] and ["
        + indivList.getIndividualID(j) + "]" );
    byte result[] = new byte[markerMap.size()];
    Random random = CentralRandom.getRandom();
    double nTransitions = 0;
    double nOrigins[] = { 0,0 };
    params.pi = new double[2];

    // A nonnegative seed reseeds the shared generator directly, without CentralRandom.setSeed's
    // multiplier, so runs repeat and later users of that generator are affected.
    if (randomSeed>=0) { 
      random.setSeed( randomSeed );
      Log.log( "Setting seed to: " + randomSeed );
    }
    int curOriginA = 0; //whether i=0 or j=1
    int curOriginB = 0; //whether i=0 or j=1
    double d0 = random.nextDouble();
    double d1 = random.nextDouble();
    Log.log( "d1=" + d0 );
    Log.log( "d2=" + d1 );
    Log.log( "mixTheta0=" + mixTheta0 );
    // With mixTheta0 0.3, d0 = 0.25 starts strand A on i and d0 = 0.6 starts it on j.
    if (d0 < mixTheta0) {
      curOriginA = 0;
    } else {
      curOriginA = 1;
    }
    if (d1 < mixTheta0) {
      curOriginB = 0;
    } else {
      curOriginB = 1;
    }
    double oldPosition = 0.;
    for (int cnt=0; cnt<markerMap.size();cnt++) {
      double position = geneticMap.position[cnt];
      // Example with theta 1, previous position 0 and position 50: 1 - exp(-0.5) gives about a
      // 0.39 chance of a switch; the first marker is measured from 0.
      double probChange = 1.0-Math.exp( -theta*(position-oldPosition)/100.0);

      oldPosition = position;
      // A switch redraws the source and may land on the same one, yet it still counts as a
      // transition.
      if (random.nextDouble()<probChange) {
        nTransitions++;
        if (random.nextDouble()<mixTheta0) {
          curOriginA = 0;
        } else {
          curOriginA = 1;
        }
      }
      if (random.nextDouble()<probChange) {
        nTransitions++;
        if (random.nextDouble()<mixTheta0) {
          curOriginB = 0;
        } else {
          curOriginB = 1;
        }
      }
      byte allelA;
      int originA;
      if (curOriginA == 0) {
        // Haplotypes are laid out marker by marker, with indivList.size() entries per marker, so
        // entry cnt*size + i is column i at marker cnt.
        allelA = haplotypes.haplotypes[cnt*indivList.size() + i ];
        String origin = originMap.origin[i].name;
        originA = 0;
        nOrigins[0]++;
      } else {
        allelA = haplotypes.haplotypes[cnt*indivList.size() + j ];
        String origin = originMap.origin[j].name;
        originA = 1;
        nOrigins[1]++;
      }
      byte allelB;
      int originB;
      if (curOriginB == 0) {
        // Strand B reads the column after i or j, so i+1 and j+1 must also be valid column
        // indices.
        allelB = haplotypes.haplotypes[cnt*indivList.size() + i + 1 ];
        String origin = originMap.origin[i+1].name;
        originB = 0;
        nOrigins[0]++;
      } else {
        allelB = haplotypes.haplotypes[cnt*indivList.size() + j + 1 ];
        String origin = originMap.origin[j+1].name;
        originB = 1;
        nOrigins[1]++;
      }
      origins.put( markerMap.getMarkerID(cnt), new int[] 
        { originA, originB } );
      // If either allele is unknown the genotype is unknown; otherwise the genotype is their sum,
      // e.g. 0 + 1 gives 1.
      if (allelA==Haplotypes.UNKNOWN_VALUE || allelB==Haplotypes.UNKNOWN_VALUE) {
        result[cnt]=Genotypes.UNKNOWN_VALUE;
      } else {
        result[cnt] = (byte) (allelA + allelB);
      }
    }
    // There are two picks per marker, so with 100 markers and 120 from i, pi is 0.6 and 0.4; with
    // no markers both are NaN.
    params.pi[0] = nOrigins[0]/(nOrigins[0] + nOrigins[1]);
    params.pi[1] = nOrigins[1]/(nOrigins[0] + nOrigins[1]);
    // With no transitions this double division gives Infinity, or NaN if the last position is 0.
    params.lambda = oldPosition/nTransitions;
    return result;
  }
}
