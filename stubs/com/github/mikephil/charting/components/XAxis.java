// Stand-in for MPAndroidChart's XAxis: keeps the values set on it; only the members this app calls.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private float granularity = 1f;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;

    public XAxisPosition getPosition() { return position; }

    public void setPosition(XAxisPosition position) { this.position = position; }

    public float getGranularity() { return granularity; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
}
