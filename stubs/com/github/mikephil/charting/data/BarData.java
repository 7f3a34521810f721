// Stand-in for MPAndroidChart's BarData: holds the data sets, the bar width and the y range the
// chart draws with; only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;
    private float barWidth = 0.85f;
    private float valueTextSize = 10f;
    private float yMin;
    private float yMax;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() { return dataSets.size(); }

    public IBarDataSet getDataSetByIndex(int index) { return dataSets.get(index); }

    public float getBarWidth() { return barWidth; }

    public void setBarWidth(float barWidth) { this.barWidth = barWidth; }

    public void setValueTextSize(float size) { valueTextSize = size; }

    public float getYMin() { return yMin; }

    public float getYMax() { return yMax; }

    /** Recomputes the y range from the entries of all data sets (0..0 when there are none). */
    public void notifyDataChanged() {
        float min = Float.POSITIVE_INFINITY;
        float max = Float.NEGATIVE_INFINITY;
        for (IBarDataSet set : dataSets) {
            for (BarEntry e : set.getValues()) {
                min = Math.min(min, e.getY());
                max = Math.max(max, e.getY());
            }
        }
        yMin = min > max ? 0f : min;
        yMax = min > max ? 0f : max;
    }
}
