// Stand-in for MPAndroidChart's BarEntry: one bar's y (the chart draws the bars in list order); only the members this app calls.
package com.github.mikephil.charting.data;

public class BarEntry {
    private final float y;

    public BarEntry(float x, float y) {
        this.y = y;
    }

    public float getY() { return y; }
}
