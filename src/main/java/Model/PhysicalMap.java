/*
 * Holds the chromosome and physical position of each marker, indexed as in the MarkerMap, and
 * builds one ChromosomeIterator per distinct chromosome at construction. The sorted list of
 * chromosome numbers and chromosomeIterator(chr) let callers walk each chromosome's markers in
 * position order.
 */
package Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * The physical position and chromosome for each marker in a MarkerMap. Marker indices must be the same
 * as the ones in MarkerMap.
 */
public class PhysicalMap{
    public int[] chromosome; // chromosome ID
    public int[] position; // physical position
    private MarkerMap markerMap; // markers for which the physical position is stored
    private HashMap<Integer,ChromosomeIterator> chromosomeIterator;
    public Vector<Integer> chromosomes;
    
    public PhysicalMap(MarkerMap markerMap, int chromosome[], int position[]){
        this.markerMap = markerMap;
        this.chromosome = chromosome.clone();
        this.position = position.clone();
        // The arrays are assigned before the iterators are built because each ChromosomeIterator
        // reads size, chromosome and position from this map.
        chromosomeIterator = new HashMap<Integer,ChromosomeIterator>();
        HashSet<Integer> chrSet = new HashSet<Integer>();
        for (int m=0; m < chromosome.length; m++){
            chrSet.add(chromosome[m]);
        }
        chromosomes = new Vector<Integer>();
        for (int chr : chrSet){
            chromosomeIterator.put(chr, new ChromosomeIterator(this, chr));
            chromosomes.add(chr);
        }
        // The HashSet gives no order, so the list is sorted ascending afterward.
        Collections.sort(chromosomes);
    }
    
    public int getChromosome(String markerID){
        return chromosome[markerMap.getMarkerIdx(markerID)];
    }
    
    public int getPosition(String markerID){
        return position[markerMap.getMarkerIdx(markerID)];
    }

    public MarkerMap getMarkerMap(){ return markerMap; }

    public int size(){ return markerMap.size(); }
    
    /**
     * Returns the shared iterator for that chromosome, rewound to its start. A chromosome with no
     * markers has no entry, so get returns null and reset throws.
     */
    public ChromosomeIterator chromosomeIterator(int chr){
        ChromosomeIterator iter = chromosomeIterator.get(chr);
        iter.reset();
        return iter;
    }
    
}
