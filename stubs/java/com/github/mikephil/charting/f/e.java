package com.github.mikephil.charting.f;

/**
 * Stand-in for the chart widget's highlighted value (see com.github.mikephil.charting.charts.PieChart).
 */
public class e {
}
