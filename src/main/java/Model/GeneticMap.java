/*
 * Holds one genetic-distance value per marker, indexed by the MarkerMap's marker index, and looks
 * positions up by marker ID through that map.
 */
package Model;

/**
 * Stores the genetic position for each marker in a MarkerMap. Marker indices must be the same
 * as the ones in MarkerMap.
 */
public class GeneticMap{
    public double[] position; // position in genetic distance
    private MarkerMap markerMap; // markers for which the genetic position is stored
    
    public GeneticMap(MarkerMap markerMap, double position[]){
        this.markerMap = markerMap;
        // The array is copied, so the caller's array can be reused afterward.
        this.position = position.clone();
    }
    public double getPosition(String markerID){
        return position[markerMap.getMarkerIdx(markerID)];
    }
    public MarkerMap getMarkerMap(){
        return markerMap;
    }
    
}
