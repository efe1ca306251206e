package com.github.mikephil.charting.b;

import com.github.mikephil.charting.f.k;

import java.util.List;

/**
 * Stand-in for the chart widget's pie data (see com.github.mikephil.charting.charts.PieChart): the
 * x labels, the data set, and how the slices' values are written.
 */
public class s {

    public final List<String> xVals;
    public final t dataSet;
    public float valueTextSize = 13f;
    public int valueTextColor = 0xFF000000;
    public k valueFormatter;

    public s(List<String> xVals, t dataSet) {
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    /** Sets the size of the slices' texts, in dp. */
    public void a(float valueTextSize) {
        this.valueTextSize = valueTextSize;
    }

    /** Sets the colour of the slices' texts. */
    public void b(int valueTextColor) {
        this.valueTextColor = valueTextColor;
    }

    /** Sets how the slices' values are written. */
    public void a(k valueFormatter) {
        this.valueFormatter = valueFormatter;
    }
}
