/*
 * Keeps one byte per individual per marker in a flat, marker-major array, with every cell set to
 * UNKNOWN_VALUE at construction. Lookups by ID go through the IndividualList and MarkerMap; the
 * AlleleMap is only held and returned.
 */
package Model;

/**
 * Haplotypes.
 */
public class Haplotypes{
    // Most of the machinery is there to avoid keeping the haplotypes in a 2D array
    public byte[] haplotypes; // indexed by marker_idx*numIndividuals + ind_idx
    private int numIndividuals;
    private MarkerMap markerMap;
    private AlleleMap alleleMap;
    private IndividualList indList;
    
    /**
     * Set of haplotypes, all initialised to UNKNOWN_VALUE
     */
    public Haplotypes(IndividualList inds, MarkerMap markers, AlleleMap alleleMap){
        this.indList = inds;
        this.markerMap = markers;
        this.alleleMap = alleleMap;
        numIndividuals = indList.size();
        haplotypes = new byte[numIndividuals*markers.size()];
        for (int i=0; i < haplotypes.length; i++)
            haplotypes[i] = UNKNOWN_VALUE;
    }
    
    public MarkerMap getMarkerMap(){
        return markerMap;
    }
    public IndividualList getIndividualList(){
        return indList;
    }
    public AlleleMap getAlleleMap(){
        return alleleMap;
    }
    public byte getHaplotype(int ind_idx, int marker_idx){
        // With 4 individuals, individual 3 at marker 1 sits at cell 1*4+3 = 7.
        return haplotypes[marker_idx*numIndividuals + ind_idx];
    }
    public byte getHaplotype(String indID, String markerID){
        return getHaplotype(indList.getIndividualIdx(indID), markerMap.getMarkerIdx(markerID) );
    }
    public int getNumIndividuals(){ return numIndividuals; }
    /**
     * Total number of cells, that is individuals times markers.
     */
    public int size(){
        return haplotypes.length;
    }
    
    public static byte UNKNOWN_VALUE = (byte)-1;
}
