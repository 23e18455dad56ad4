/*
 * Keeps case-insensitive keyword-to-string settings in a HashMap, filled from a colon-separated
 * file or through addParameters, and converts values on request. Keys are lowercased both when
 * stored and when looked up, so 'Seed' and 'seed' are one key, while values keep their case.
 */
package Model;

import Utils.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Stores keyword-value pairs read from an input file or supplied by user.
 * 
 */
public class Parameters implements Iterable<String>{

    private HashMap<String,String> paramMap;
    
    public Parameters(){
        paramMap = new HashMap<String,String>();
    }
    public Parameters(String filename) throws IOException{
        this();
        load(filename);
    }
    
    public void addParameters(String key, String value){
        Log.log("Parameter ["+key+"]=["+value+"]");
        // Lowercase the key only. Values may be case-sensitive
        paramMap.put(key.toLowerCase(),value);
    }
    
    /**
     * Iterates over the stored, lowercased keys in HashMap order.
     */
    public Iterator<String> iterator(){
        return paramMap.keySet().iterator();
    }
    
    public String getValue(String key){
        String value = paramMap.get(key.toLowerCase());
        return value;
    }
    public String getString(String key){
        String value = getValue(key);
        return value;
    }
    public int getInt(String key){
        String value = getValue(key);
        // Integer.decode also accepts hex and octal forms: '0x10' gives 16 and '010' gives 8.
        return Integer.decode(value);
    }
    
    public boolean getBoolean(String key){
        String value = getValue(key);
        // A missing key gives false; otherwise only 'true' in any letter case gives true, and any
        // other text gives false.
        return value!=null? Boolean.parseBoolean(getValue(key).toLowerCase()): false;
    }
    
    public double getDouble(String key){
        String value = getValue(key);
        return Double.parseDouble(value);
    }
    
    public boolean exists(String key){
        return paramMap.containsKey(key.toLowerCase());
    }
    
    /**
     * File consists of a set of keyword/value pairs, one per line, separated by a colon. Leading/trailing white space
     * removed.
     */
    private void load(String filename) throws IOException{
        Log.log("Loading parameters file ["+filename+"]");
        Log.enter();
        BufferedReader in = new BufferedReader(new FileReader(filename));
        String line;
        String key,value;
        while( (line=in.readLine())!= null){
            // Text from '#' onward is treated as a comment.
            line = line.replaceAll("#.*", "");
            if (line.length()==0)
                continue;
            try{
                // Only the first two colon-separated pieces are used. A line without a colon
                // throws NoSuchElementException when the value is read; the exception is printed
                // and the line is skipped.
                StringTokenizer st = new StringTokenizer(line,":");
                key = st.nextToken();
                value = st.nextToken();
                // Only spaces and tabs are trimmed from each end of the key and the value.
                key = key.replaceAll("^[ \t]*", "");
                key = key.replaceAll("[ \t]*$", "");
                value = value.replaceAll("^[ \t]*", "");
                value = value.replaceAll("[ \t]*$", "");
                addParameters(key,value);
            }
            catch(NoSuchElementException e){
                e.printStackTrace();
            }
        }
        in.close();
        Log.exit();
        Log.log("Done loading parameters.");
    }   
}
