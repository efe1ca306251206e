package com.github.mikephil.charting.f;

import android.graphics.Color;

/**
 * Stand-in for the chart widget's colour templates (see com.github.mikephil.charting.charts.PieChart):
 * three palettes of five hues, bright (d), pale (a) and deep (c), and a blue.
 */
public class a_2 {

    public static final int[] d = palette(0f, 0.65f, 0.95f);

    public static final int[] a = palette(36f, 0.35f, 1f);

    public static final int[] c = palette(18f, 0.85f, 0.7f);

    /** Android's holo blue (light). */
    public static int a() {
        return Color.rgb(0x33, 0xB5, 0xE5);
    }

    private static int[] palette(float firstHue, float saturation, float value) {
        int[] colors = new int[5];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[] { firstHue + i * 72f, saturation, value });
        }
        return colors;
    }
}
