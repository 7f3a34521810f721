// Stand-in for MPAndroidChart's BarChart: a View that keeps its BarData and draws one plain
// filled bar per entry, scaled to the data's range; only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarChart extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private Description description = new Description();
    private BarData data;
    private boolean scaleEnabled = true;
    private int maxVisibleValueCount = 100;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(Color.rgb(0x33, 0x99, 0xCC));
        linePaint.setColor(Color.DKGRAY);
    }

    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public Legend getLegend() { return legend; }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    /**
     * This only stores the flag, and the stub has no touch handling, so no pinch or drag zoom
     * happens either way, unlike MPAndroidChart.
     */
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }

    public void setMaxVisibleValueCount(int count) { maxVisibleValueCount = count; }

    /** Recomputes the data's range and redraws. */
    public void notifyDataSetChanged() {
        if (data != null) data.notifyDataChanged();
        invalidate();
    }

    /**
     * Draws only the bars and a zero line, with no axis labels, grid, legend, description or value
     * texts, which MPAndroidChart draws from these settings; bars go by list index, not by entry
     * x.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        int count = 0;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            count = Math.max(count, data.getDataSetByIndex(i).getValues().size());
        }
        float lo = Math.min(0f, data.getYMin());
        float hi = Math.max(0f, data.getYMax());
        if (count == 0 || hi <= lo) return;

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        float zeroY = top + height * hi / (hi - lo);
        float slot = width / count;
        float barHalf = slot * data.getBarWidth() / 2f;

        // Bars are placed in entry order, one slot per entry; data sets share the slots.
        for (int i = 0; i < data.getDataSetCount(); i++) {
            List<BarEntry> values = data.getDataSetByIndex(i).getValues();
            for (int j = 0; j < values.size(); j++) {
                float center = left + slot * (j + 0.5f);
                float y = zeroY - height * values.get(j).getY() / (hi - lo);
                canvas.drawRect(center - barHalf, Math.min(y, zeroY),
                        center + barHalf, Math.max(y, zeroY), barPaint);
            }
        }
        canvas.drawLine(left, zeroY, left + width, zeroY, linePaint);
    }
}
