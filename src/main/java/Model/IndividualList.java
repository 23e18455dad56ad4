package Model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Gives each individual ID its position in the order supplied. It keeps the IDs as an array, as a
 * Vector for iteration, and in a HashMap from ID to position for reverse lookup. Both constructors
 * build the same three structures.
 */
public class IndividualList implements Iterable<String>{
    public String[] individualIDs;
    private Vector<String> ids;
    public HashMap<String,Integer> individualMap;
    
    public IndividualList(String[] _individualIDs){
        individualMap = new HashMap<String,Integer>(_individualIDs.length);
        ids = new Vector<String>();
        individualIDs = _individualIDs.clone();
        int i=0;
        for (String id : individualIDs){
            ids.add(id);
            // With a duplicate ID, the later position overwrites the earlier one in the map, while
            // both copies stay in the array.
            individualMap.put(individualIDs[i], i);
            i++;
        }
    }
    public IndividualList(Vector<String> idv){ 
        individualMap = new HashMap<String,Integer>(idv.size());
        ids = new Vector<String>(idv);
        individualIDs = new String[idv.size()];
        int i=0;
        for (String id : idv){
            individualMap.put(id, i);
            individualIDs[i] = id;
            i++;
        }
    }
    public int size(){
        return individualIDs.length;
    }
    public String getIndividualID(int ind_index){
        return individualIDs[ind_index];
    }
    public int getIndividualIdx(String ID){
        // An ID missing from the map yields null, and unboxing that null throws
        // NullPointerException, so hasIndividual can be used to check first.
        return individualMap.get(ID);
    }

    public boolean hasIndividual(String indID){ return individualMap.containsKey(indID); }

    public Iterator<String> iterator(){
        return ids.iterator();
    }
}
