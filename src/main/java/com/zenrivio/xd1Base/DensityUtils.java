package com.zenrivio.xd1Base;

import android.content.Context;

public class DensityUtils {

    /**
     * Density-independent pixels to pixels, rounded; for example 8 dp at density 2 gives 16.
     */
    public static int toPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
