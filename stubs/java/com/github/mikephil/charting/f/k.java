package com.github.mikephil.charting.f;

/**
 * Stand-in for the chart widget's value formatter (see com.github.mikephil.charting.charts.PieChart).
 */
public interface k {

    /** The text for value. */
    String a(float value);
}
