/*
 * A VideoView whose three constructors pass straight through to the platform; its only custom
 * behaviour is how it reports its size during layout.
 */
package com.zenrivio.xd1Base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/* Always measures itself at its suggested minimum size instead of the video's size */
public class BaseVideoView extends VideoView {

    public BaseVideoView(Context context) {
        super(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored, so exact or match_parent sizes have no effect;
        // the size comes only from the minimum width and height set on the view or its background.
        setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
    }

}
