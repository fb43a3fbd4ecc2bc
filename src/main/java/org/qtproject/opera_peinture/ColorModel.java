/*
 * Holds a colour hex string and a reference string, set by the constructor and read back through
 * getters; toString prints both values in single quotes.
 */
package org.qtproject.opera_peinture;

public class ColorModel {
    private String HEXcolor;
    private String reference;

    public ColorModel(String hexcolor, String reference) {
        this.HEXcolor = hexcolor ;
        this.reference = reference ;
    }

    public String getHEXcolor() {return this.HEXcolor;}
    public String getReference() {return this.reference;}

    @Override
    public String toString() {
        return "ColorModel{" +
                "HEXcolor='" + HEXcolor + '\'' +
                ", reference='" + reference + '\'' +
                '}';
    }
}
