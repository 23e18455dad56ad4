/*
 * Loads the ordered list of individual ids from a binary or text file, with the file signature
 * choosing the reader. The binary reader skips the 12 signature bytes, reads a count and then that
 * many strings. The text reader keeps the first whitespace-separated token of every line in file
 * order and ignores the rest of the line.
 */
package Persistency.Factories;

import Model.IndividualList;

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

public class IndividualListFactory {
    public static IndividualList loadIndividualList(String path) throws IOException{
        Log.log("Loading individual list ["+path+"].");
        if(BinarySignature.isBinaryFormat(path)){
            return loadBinaryIndividualList(path);
        } else {
            return loadTextIndividualList(path);
        }
    }
    private static IndividualList loadBinaryIndividualList(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            byte sig[] = new byte[BinarySignature.BINARY_SIGNATURE.length];
            in.read(sig);
            // The count is read from the stream just before the ids it sizes.
            String ids[] = FileUtils.readStringArray(in, in.readInt());
            return new IndividualList(ids);
        }
    }
    private static IndividualList loadTextIndividualList(String path) throws IOException {
        try (BufferedReader f = new BufferedReader(new FileReader(path))) {
            String line;
            StringTokenizer st;
            Vector<String> hapIds = new Vector<String>();
            // A blank line has no token, so nextToken would throw NoSuchElementException there.
            while ((line=f.readLine())!=null){
                st = new StringTokenizer(line);
                hapIds.add(st.nextToken());
            }
            return new IndividualList(hapIds);
        }
    }
}
