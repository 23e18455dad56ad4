/*
 * Loads the ordered list of marker ids from a binary or text file, with the file signature
 * choosing the reader. The binary reader skips the 12 signature bytes and reads a count followed
 * by that many strings. The text reader takes the first token of each line in file order and
 * ignores any further columns.
 */
package Persistency.Factories;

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
import java.util.Vector;

public class MarkerMapFactory {
    public static MarkerMap loadMarkerMap(String path) throws IOException {
        Log.log("Loading marker map ["+path+"]");
        if(BinarySignature.isBinaryFormat(path)){
            return loadBinaryMarkerMap(path);
        } else {
            return loadTextMarkerMap(path);
        }
    }
    private static MarkerMap loadBinaryMarkerMap(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte sig[] = new byte[BinarySignature.BINARY_SIGNATURE.length];
            in.read(sig);
            String ids[] = FileUtils.readStringArray(in, in.readInt());
            return new MarkerMap(ids);
        }
    }
    private static MarkerMap loadTextMarkerMap(String path) throws IOException {
        try (BufferedReader f = new BufferedReader(new FileReader(path))) {
            String line;
            StringTokenizer st;
            Vector<String> markerIds = new Vector<String>();
            // Every line, a first one included, is taken as a marker; a blank line makes nextToken
            // throw.
            while ((line=f.readLine())!=null){
                st = new StringTokenizer(line);
                markerIds.add(st.nextToken());
            }
            return new MarkerMap(markerIds);
        }
    }
}
