/*
 * Builds a GeneticMap holding one value per marker of a PhysicalMap's MarkerMap, read from a
 * binary or text file of marker ID and value pairs. The ID-keyed copyMarkers places values by
 * marker ID, then fills gaps by linear interpolation over each chromosome's physical positions.
 * The int-keyed overload takes values at physical loci and interpolates every marker between them.
 * Both start from a -1 sentinel meaning "no value yet".
 */
package Persistency.Factories;

import Model.GeneticMap;
import Model.MarkerMap;
import Model.PhysicalMap;

import Persistency.BinarySignature;

import Utils.FileUtils;
import Utils.Log;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

public class GeneticMapFactory {

	public static GeneticMap loadGeneticMap(PhysicalMap physicalMap,String fileName) throws IOException { 
		Log.log("Loading genetic map [" + fileName + "]"); 

		GeneticMap geneticMap;
		if ( BinarySignature.isBinaryFormat(fileName) ) {
			geneticMap = loadBinaryGeneticMap(physicalMap,fileName);
		} else {
			geneticMap = loadTextGeneticMap(physicalMap,fileName);
		}
		
		return geneticMap;
	}

	private static GeneticMap loadBinaryGeneticMap(PhysicalMap physicalMap,String fileName) throws IOException {
		try (DataInputStream in = new DataInputStream( new FileInputStream(fileName) )) {
			byte[] sig = new byte[BinarySignature.BINARY_SIGNATURE.length];
			in.read(sig);
			int num = in.readInt();
			String[] readMarkerIDs = FileUtils.readStringArray(in,num);
			double[] readValues = FileUtils.readDoubleArray(in,num);

			double[] values = new double[physicalMap.getMarkerMap().size()];
			copyMarkers(readMarkerIDs,readValues,physicalMap,values);
			return new GeneticMap(physicalMap.getMarkerMap(),values);
		}
	}

	private static GeneticMap loadTextGeneticMap(PhysicalMap physicalMap,String fileName) throws IOException {
		try (BufferedReader in = new BufferedReader( new FileReader(fileName) )) {

			// The line count sizes the arrays, so each line needs an ID token and a number;
			// Double.parseDouble accepts "NaN", which copyMarkers later rejects.
			int num = FileUtils.lineCount(fileName);
			String[] readMarkerIDs = new String[num];
			double[] readValues = new double[num];

			int mi=0;
			String line = null;
			while ( ( line = in.readLine() ) != null ) {
				StringTokenizer st = new StringTokenizer(line);
				readMarkerIDs[mi] = st.nextToken();
				readValues[mi] = Double.parseDouble( st.nextToken() );
				mi++;
			}

			double[] values = new double[physicalMap.size()];
			copyMarkers(readMarkerIDs,readValues,physicalMap,values);
			return new GeneticMap(physicalMap.getMarkerMap(),values);
		}
	}

	/**
	 * values must be at least as long as the MarkerMap. Every entry is first set to -1, then
	 * copied or interpolated, so a read value of exactly -1 is treated as missing.
	 */
	public static void copyMarkers(String[] readMarkerIDs,double[] readValues,PhysicalMap physicalMap,double[] values) {
    MarkerMap markers = physicalMap.getMarkerMap();

    // Initialize the value array
    for(int i=0;i<markers.size();i++) {
      values[i] = -1;
    }

    // Copy the markers that were read from file
    for(int i=0;i<readMarkerIDs.length;i++) {
      if(markers.hasMarker( readMarkerIDs[i] )) {
        // A NaN value is logged and left at -1, so the marker is interpolated like an unlisted
        // one.
        if (Double.isNaN(readValues[i])) {
          Log.err("[Genetic Map]\tProblem with SNP ["+readMarkerIDs[i]+"]");
          continue;
        }
        int mi = markers.getMarkerIdx( readMarkerIDs[i] );
        values[mi] = readValues[i];
      }
    }

    // Interpolate values for markers in the physical map that were not in the read genetic map
    for(int chr:physicalMap.chromosomes) {
      // Each chromosome starts from an implicit anchor at position 0 with value 0. Markers before
      // the first known one are therefore scaled between 0 and that marker's value.
      double prevChrPosition = 0;
      double prevChrValue = 0;
      Vector<Integer> markerIndxesForMissingGeneticValue = new Vector<Integer>();

      for (int mi: physicalMap.chromosomeIterator(chr)) {
        if(values[mi] != -1) {
          // current marker has a calculated value in the genetic map. Interpolate all the previous markers.
          double twoLoci = (physicalMap.position[mi]-prevChrPosition);
          double vdiff = (values[mi]-prevChrValue);

          for(int umi : markerIndxesForMissingGeneticValue) {
            // Example: previous anchor at position 100 with value 1.0 and this marker at 300 with
            // 2.0. A gap marker at 200 gets 1.0 + (100/200)*1.0 = 1.5.
            values[umi] = prevChrValue + ((physicalMap.position[umi]-prevChrPosition)/twoLoci) * vdiff;
          }
          
          prevChrPosition = physicalMap.position[mi];
          prevChrValue = values[mi];
          markerIndxesForMissingGeneticValue = new Vector<Integer>();
        } else {
          markerIndxesForMissingGeneticValue.add( mi );
        }
      }
      // if any markers remaining at end of chromsome without interpolated value,
      // assume they all have location at end of chromosome.
      for(int umi : markerIndxesForMissingGeneticValue) {
        values[umi] = prevChrValue;
      }

    }
	}

	/**
	 * Here values are paired with physical loci instead of IDs. point walks readLoci once and is
	 * not reset between chromosomes, so loci are consumed in the order the chromosomes and their
	 * markers are visited.
	 */
	public static void copyMarkers(int[] readLoci,double[] readValues,PhysicalMap physicalMap,double[] values) {
    MarkerMap markers = physicalMap.getMarkerMap();

    // Initialize the value array
    for(int i=0;i<markers.size();i++) {
      values[i] = -1;
    }

    // Interpolate values for markers in the physical map that were not in the read genetic map
    int point = 0;
    for(int chr:physicalMap.chromosomes) {
      double prevChrPosition = 0;
      double chrValue = 0, prevChrValue = 0;
      Vector<Integer> markerIndxesForMissingGeneticValue = new Vector<Integer>();

      for (int mi: physicalMap.chromosomeIterator(chr)) {
        if( point < readLoci.length ) {
          // Example with readLoci {100,300}, values {1,3} and markers at 50, 150 and 350. The 50
          // marker waits. At 150 it becomes 0.5, and anchor (100,1) is set. At 350 the 150 marker
          // becomes 1+(50/200)*2 = 1.5. The 350 marker waits and ends with 3.
          if( physicalMap.position[mi] >= readLoci[point] ) {
            // current marker has a calculated value in the genetic map. Interpolate all the previous markers.
            double twoLoci = (readLoci[point]-prevChrPosition);
            double vdiff = (readValues[point]-prevChrValue);

            for(int umi : markerIndxesForMissingGeneticValue) {
              double v =  prevChrValue + ((physicalMap.position[umi]-prevChrPosition)/twoLoci) * vdiff;
              if (Double.isNaN(v)) {
                System.out.println("MI: " + umi + "\t" + physicalMap.position[umi] + "\t" + physicalMap.getMarkerMap().markerIDs[umi]);
                System.out.println(physicalMap.position[umi] + "\t"+prevChrPosition+"\t" + (double)readLoci[point]+"\t"+prevChrValue+"\t"+readValues[point]);
              }
              values[umi] = v;
            }
            
            prevChrPosition = readLoci[point];
            prevChrValue = readValues[point];
            chrValue = readValues[point];
            markerIndxesForMissingGeneticValue = new Vector<Integer>();
            // The marker that reached the locus does not take readValues[point] directly. It stays
            // pending and is interpolated at the next locus, or given the chromosome's last value.
            markerIndxesForMissingGeneticValue.add( mi );
            // Skips every locus at or below this marker's position, so several loci between two
            // markers yield one anchor, the lowest of them.
            while( (point < readLoci.length) && (physicalMap.position[mi] >= readLoci[point]) ) {
              point++;
              if( point >= readLoci.length ) break;
            }
          } else {
            markerIndxesForMissingGeneticValue.add( mi );
          }
        } else {
          markerIndxesForMissingGeneticValue.add( mi );
        }

      }
      // if any markers remaining at end of chromsome without interpolated value,
      // assume they all have location at end of chromosome.
      for(int umi : markerIndxesForMissingGeneticValue) {
        // chrValue is the last anchor value reached on this chromosome, or 0 if none was reached.
        values[umi] = chrValue;
      }
    }
	}
}
