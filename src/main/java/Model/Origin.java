/*
 * The origin record of one individual: two values read from the origin file and the label that
 * names its ancestry.
 */
package Model;

public class Origin{
    public double d0;
    public double d1;
    public String name;
    
    public Origin(double d0, double d1, String name){
        this.d0 = d0;
        this.d1 = d1;
        this.name = name;
    }
}
