// Stand-in for MPAndroidChart's Description: keeps its text; only the members this app calls.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
