/*
 * Holds one list entry's text and a flag; toString returns the text, and MainActivity creates
 * every entry with the flag false.
 */
package com.belravia.deniz.belravia;

public class yemekler {

    private String yemekismi;
    private Boolean varMi;

    public yemekler(String yemekismi, Boolean varMi) {
        this.yemekismi = yemekismi;
        this.varMi = varMi;
    }

    @Override
    public String toString() {
        return yemekismi;
    }


    public String getIsim() {
        return yemekismi;
    }

    public void setIsim(String yemekismi) {
        this.yemekismi = yemekismi;
    }

    public boolean isVarMi() {
        // Unboxes varMi, so an entry built with a null flag throws here.
        return varMi;
    }

    public void setVarMi(boolean varMi) {
        this.varMi = varMi;
    }

}
