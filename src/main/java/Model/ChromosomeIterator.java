/*
 * Collects the indices of a PhysicalMap's markers that lie on one chromosome, sorts them by
 * physical position, and hands them out in that order as Integers. The object is both the Iterable
 * and its own Iterator: iterator() rewinds and returns this, so two traversals of the same object
 * at once share one cursor.
 */
package Model;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 *  Iterates over a set of markers belonging to a particular chromosome in a
 *  PhysicalMap, in the order of their position. 
 */
public class ChromosomeIterator implements Iterator<Integer>, Iterable<Integer>{
    private int[] indices;
    private int ind_idx;
    public ChromosomeIterator(PhysicalMap main_map, int chr){
        Vector<Pair> pairs = new Vector<Pair>();
        for (int m=0; m < main_map.size(); m++){
            if (main_map.chromosome[m]==chr)
                pairs.add(new Pair(m, main_map.position[m]));
        }
        // Collections.sort is stable, so markers at the same position keep their marker-index
        // order.
        Collections.sort(pairs);
        indices = new int[pairs.size()];
        int i=0;
        for (Pair p : pairs){
            indices[i++] = p.idx;
        }
        ind_idx=0;
    }
    class Pair implements Comparable<Pair>{
        public int idx;
        public int position;
        public Pair(int idx, int position){
            this.idx=idx;
            this.position = position;
        }
        public int compareTo(Pair other){
            return (position - other.position);
        }
        
    }
    public void remove(){}
    public boolean hasNext(){
        return (ind_idx < indices.length);
    }
    public void reset(){
        ind_idx = 0;
    }
    public Iterator<Integer> iterator(){
        reset();
        return this;
    }
    /**
     * Callers must check hasNext first; past the end the array read throws.
     */
    public Integer next(){
        int new_index = indices[ind_idx++];
        return new_index;
    }
}
