package com.github.mikephil.charting.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chart widget's pie data set (see com.github.mikephil.charting.charts.PieChart):
 * the entries, one slice each, with their colours.
 */
public class t {

    public final List<o> entries;
    public float sliceSpace;
    public float selectionShift;
    public List<Integer> colors = new ArrayList<Integer>();

    public t(List<o> entries, String label) {
        this.entries = entries;
    }

    /** Sets the gap between slices, in degrees. */
    public void b(float sliceSpace) {
        this.sliceSpace = sliceSpace;
    }

    /** Sets how far a highlighted slice moves out, in dp: the pie leaves that much room. */
    public void c(float selectionShift) {
        this.selectionShift = selectionShift;
    }

    /** Sets the slices' colours, taken in turn. */
    public void a(List<Integer> colors) {
        this.colors = colors;
    }
}
