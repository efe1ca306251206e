/*
 * TextView subclass that only adds a segment count of 20 and a progress of 0.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProgressTextView extends TextView {

    private int segmentCount = 20;
    private float progress = 0;

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

}
