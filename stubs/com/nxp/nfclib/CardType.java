/* Stand-in for TapLinx's CardType: the kinds of tag this app tells apart. */
package com.nxp.nfclib;

public enum CardType {
    NTAG5("NTAG 5", "NXP NTAG 5, ISO/IEC 15693 with I2C master"),
    UnknownCard("Unknown", "Unknown card");

    private final String tagName;
    private final String description;

    CardType(String tagName, String description) {
        this.tagName = tagName;
        this.description = description;
    }

    public String getTagName() {
        return tagName;
    }

    public String getDescription() {
        return description;
    }
}
