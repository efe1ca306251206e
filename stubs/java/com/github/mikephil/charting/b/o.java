package com.github.mikephil.charting.b;

/**
 * Stand-in for the chart widget's entry (see com.github.mikephil.charting.charts.PieChart): a
 * value and the index of its x label.
 */
public class o {

    public final float value;
    public final int xIndex;

    public o(float value, int xIndex) {
        this.value = value;
        this.xIndex = xIndex;
    }
}
