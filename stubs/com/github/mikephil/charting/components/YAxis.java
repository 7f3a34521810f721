// Stand-in for MPAndroidChart's YAxis: keeps the values set on it; only the members this app calls.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean drawGridLines = true;
    private boolean drawLabels = true;

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
}
