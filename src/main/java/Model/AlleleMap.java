/*
 * Holds two allele codes per marker in parallel arrays indexed by the MarkerMap's marker index, so
 * lookups by marker ID go through that map.
 */
package Model;

/**
 * Alternate alleles for each marker. 
 */
public class AlleleMap{
    public byte A0[];
    public byte A1[];
    private MarkerMap markerMap;
    
    public AlleleMap(MarkerMap markerMap, byte allele0[], byte allele1[]){
        this.markerMap = markerMap;
        // Both arrays are copied, so later changes to the caller's arrays do not reach this map.
        this.A0 = allele0.clone();
        this.A1 = allele1.clone();
    }
    
    public byte getAllele0(String markerID){
        return A0[markerMap.getMarkerIdx(markerID)];
    }
    public byte getAllele1(String markerID){
        return A1[markerMap.getMarkerIdx(markerID)];
    }
    public MarkerMap getMarkerMap(){
        return markerMap;
    }
    public static byte UNKNOWN_VALUE = '-';
    
    
}
