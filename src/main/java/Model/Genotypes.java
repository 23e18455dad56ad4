/*
 * Stores one byte per individual per marker in a flat array laid out marker by marker. String IDs
 * are resolved to indices through the IndividualList and the MarkerMap; the AlleleMap is only held
 * and returned.
 */
package Model;

/**
 * The genotypes data with alleles. Does not do any phasing, parental inferences etc.
 */
public class Genotypes{
    // Most of the machinery is there to avoid keeping the genotypes in a 2D array
    public byte[] genotypes; // indexed by marker_idx*numIndividuals + ind_idx
    private int numIndividuals;
    private MarkerMap markerMap;
    private AlleleMap alleleMap;
    private IndividualList indList;
    
    /**
     * Set of genotypes, all initialised to UNKNOWN_VALUE
     */
    public Genotypes(IndividualList inds, MarkerMap markers, AlleleMap alleleMap){
        this.indList = inds;
        this.markerMap = markers;
        this.alleleMap = alleleMap;
        numIndividuals = indList.size();
        // Sized to individuals times markers, fixed at construction.
        genotypes = new byte[numIndividuals*markers.size()];
        for (int i=0; i < genotypes.length; i++)
            genotypes[i] = UNKNOWN_VALUE;
    }
    
    public MarkerMap getMarkerMap(){
        return markerMap;
    }
    public IndividualList getIndividualList(){
        return indList;
    }
    public int getNumIndividuals(){
        return indList.size();
    }
    public AlleleMap getAlleleMap(){
        return alleleMap;
    }
    public byte getGenotype(int ind_idx, int marker_idx){
        // Flat index example: with 3 individuals, individual 1 at marker 2 is cell 2*3+1 = 7.
        return genotypes[marker_idx*numIndividuals + ind_idx];
    }
    public byte getGenotype(String indID, String markerID){
        return getGenotype(indList.getIndividualIdx(indID), markerMap.getMarkerIdx(markerID) );
    }
    public static byte UNKNOWN_VALUE = (byte)-1;
}
