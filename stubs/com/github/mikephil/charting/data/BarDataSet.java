// Stand-in for MPAndroidChart's BarDataSet: a labelled list of bar entries; only the members this
// app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private List<BarEntry> values;
    private final String label;

    public BarDataSet(List<BarEntry> values, String label) {
        this.values = values;
        this.label = label;
    }

    @Override
    public List<BarEntry> getValues() { return values; }

    public void setValues(List<BarEntry> values) { this.values = values; }
}
