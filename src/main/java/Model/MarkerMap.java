/*
 * Numbers marker IDs by their input order and keeps them three ways: an array for index-to-ID, a
 * Vector for iteration and a HashMap for ID-to-index. The allele, genetic, physical and genotype
 * classes index their per-marker arrays with the indices this map hands out.
 */
package Model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MarkerMap implements Iterable<String>{
    public HashMap<String,Integer> markerMap; //ID-->integer index of the locus
    public Vector<String> markersIDList;
    public String[] markerIDs;
    
    public MarkerMap(String[] markerIDs){
        markerMap = new HashMap<String,Integer>(markerIDs.length);
        markersIDList = new Vector<String>();
        this.markerIDs = new String[markerIDs.length];
        int i=0;
        for(int m=0; m < markerIDs.length; m++){
            // i and m advance together, so each marker's index equals its input position; a
            // repeated ID keeps only its last index in the map.
            markerMap.put(markerIDs[m],i++);
            markersIDList.add( markerIDs[m] );
            this.markerIDs[m] = markerIDs[m];
        }
    }
    public MarkerMap(Vector<String> markerIDs){
        markerMap = new HashMap<String,Integer>(markerIDs.size());
        markersIDList = new Vector<String>(markerIDs);
        this.markerIDs = new String[markerIDs.size()];
        int idx=0;
        for(String m : markerIDs){
            markerMap.put(m, idx);
            this.markerIDs[idx] = m;
            idx++;
        }
    }

    public String getMarkerID(int idx){
        return this.markerIDs[idx];
    }

    public boolean hasMarker(String markerID){
        return markerMap.containsKey(markerID);
    }
    public int getMarkerIdx(String markerID){
        // For an unknown ID, get returns null, which throws NullPointerException on unboxing to
        // int.
        return markerMap.get(markerID);
    }
    public int size(){
        return markerIDs.length;
    }
    public Iterator<String> iterator(){
        return markersIDList.iterator();
    }
}
