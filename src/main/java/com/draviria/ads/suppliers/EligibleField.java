/*
 * Three ad formats, each holding a fixed number from 1 to 3 and a description; only the number is
 * exposed, through getValue.
 */
package com.draviria.ads.suppliers;

public enum EligibleField {

    INTERSTITIAL(
            1,
            "1st digit value in eligible field indicates the interstitial ready status for ad network"),
    BANNER(
            2,
            "2nd digit value in eligible field indicates the banner ready status for ad network"),
    SQUARE(
            3,
            "3rd digit value in eligible field indicates the square ready status for ad network");

    private int id;
    private String desc;

    private EligibleField(int id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    /**
     * Returns the id given at construction, e.g. 2 for BANNER, which the descriptions treat as a
     * 1-based digit position.
     */
    public int getValue() {
        return id;
    }
}
