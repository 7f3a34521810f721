// Stand-in for MPAndroidChart's IBarDataSet: a data set whose entries the chart draws; only the
// members this app and the chart stand-in use.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public interface IBarDataSet {
    List<BarEntry> getValues();
}
