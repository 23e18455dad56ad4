/*
 * Loads each marker's physical position and centimorgan value, both as ints, and aligns them with
 * a marker map. Each reader fills parallel arrays in file order. copyMarkers then writes the
 * values into arrays sized by the marker map at each known marker's index before PhysicalMap is
 * built. Markers missing from the map are dropped, and mapped markers absent from the file keep
 * the int default of 0.
 */
package Persistency.Factories;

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

public class PhysicalMapFactory {
    public static PhysicalMap loadPhysicalMap(MarkerMap markers, String path) throws IOException {
        Log.log("Loading physical map ["+path+"]");
        if(BinarySignature.isBinaryFormat(path)){
            return loadBinaryPhysicalMap(markers, path);
        } else {
            return loadTextPhysicalMap(markers, path);
        }
    }
    private static PhysicalMap loadBinaryPhysicalMap(MarkerMap markers, String path) throws IOException {
        Log.log("Loading physical map ["+path+"] in binary format.");
        Log.enter();
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte sig[] = new byte[BinarySignature.BINARY_SIGNATURE.length];
            in.read(sig);
            // After the 12 signature bytes the stream holds the count, then the marker ids, the
            // positions and the cM values, each as a block of that length.
            int n = in.readInt();
            Log.log("Loading ["+n+"] positions.");
            String markerIds[] = FileUtils.readStringArray(in, n);
            int positions[] = FileUtils.readIntArray(in, n);
            int cM[] = FileUtils.readIntArray(in, n);
            int markerPositions[] = new int[markers.size()];
            int markerCM[] = new int[markers.size()];
            copyMarkers(markerIds, positions, cM, markers, markerPositions, markerCM);
            Log.exit();
            return new PhysicalMap(markers, markerPositions, markerCM);            
        }
    }
    private static PhysicalMap loadTextPhysicalMap(MarkerMap markers, String path) throws IOException {
        try (BufferedReader f = new BufferedReader(new FileReader(path))) {
            int nLines = FileUtils.lineCount(path);
            String markerIds[] = new String[nLines];
            int positions[] = new int[nLines];
            int cM[] = new int[nLines];
            String line;
            int i=0;
            while((line = f.readLine())!=null){
                StringTokenizer st = new StringTokenizer(line);
                markerIds[i] = st.nextToken();
                // Integer.decode also reads a leading 0 as octal, so "010" gives 8, and a "#" prefix
                // as hex.
                positions[i] = Integer.decode(st.nextToken());        // use decode, to handle hex format properly
                cM[i] = Integer.decode(st.nextToken());                // use decode, to handle hex format properly
                i++;
            }
            // Both output arrays follow the marker map's indexing, not the file's row order.
            int markerPositions[] = new int[markers.size()];
            int markerCM[] = new int[markers.size()];
            copyMarkers(markerIds, positions, cM, markers, markerPositions, markerCM);
            return new PhysicalMap(markers, markerPositions, markerCM);
        }
    }
    /**
     * A repeated marker id keeps the values of its last row.
     */
    private static void copyMarkers(String markerIds[], int positions[], int cM[],MarkerMap markers, int markerPositions[], int markerCM[]){
        for(int i=0; i<markerIds.length; i++){
            if(markers.hasMarker(markerIds[i])){
                int mi = markers.getMarkerIdx(markerIds[i]);
                markerPositions[mi] = positions[i];
                markerCM[mi] = cM[i];
            }
        }
    }
}
