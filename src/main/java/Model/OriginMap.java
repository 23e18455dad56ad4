/*
 * Holds one Origin per individual, indexed as in the IndividualList, with lookup by individual ID
 * through that list.
 */
package Model;

public class OriginMap{
    public Origin[] origin;
    private IndividualList indList;
    
    public OriginMap(IndividualList indList, Origin[] origin){
        this.indList = indList;
        this.origin = origin.clone();
    }
    public Origin getOrigin(int ind_idx){
        return origin[ind_idx];
    }
    public Origin getOrigin(String indID){
        return origin[indList.getIndividualIdx(indID)];
    }
    
}
