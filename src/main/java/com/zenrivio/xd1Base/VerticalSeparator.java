package com.zenrivio.xd1Base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

/**
 * Thin vertical line used to separate views placed side by side, such as dialog buttons.
 */
public class VerticalSeparator extends View {

    public VerticalSeparator(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#b9b9b9"));
        // Width is two raw pixels, not density-scaled; height matches the parent.
        setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
