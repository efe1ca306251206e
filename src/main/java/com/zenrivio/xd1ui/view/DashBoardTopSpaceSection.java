/*
 * A dashboard section that shows two values in gigabytes, one in a left block and one in a right
 * block. show() and hide() run one combined animation on the whole section that fades it and
 * scales it vertically from its top edge. setValues() writes both numbers and can slide the two
 * blocks in from opposite sides.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.xd1.ui.utils.InterpolatorFactory;
import com.zenrivio.xd1ui.ResourceIds;

public class DashBoardTopSpaceSection extends
        RelativeLayout {

    private TextView leftValue;
    private TextView rightValue;
    private View leftContent;
    private View rightContent;

    public DashBoardTopSpaceSection(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.dashboard_space_section_view, this);
        initViews();
    }

    /**
     * The same pair of numbers drives both opacity and vertical scale, pivoting on the top edge
     * (0, 0). So show() (0 to 1) grows the section downward while it fades in, and hide() (1 to 0)
     * reverses this. Both take 600 ms.
     */
    private void animateScaleAlpha(float startAlpha, float alpha) {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, alpha);
        alphaAnimation.setDuration(600);

        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1, startAlpha, alpha,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        scaleAnimation.setDuration(600);

        scaleAnimation.setInterpolator(InterpolatorFactory.getInterpolator(2));

        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);

        startAnimation(set);
    }

    /**
     * fromX is a fraction of the view's own width: -1 starts one full width to the left, and 1
     * starts one full width to the right. The view fades from 0 to 1 while it moves to its
     * laid-out position over 900 ms.
     */
    private void slideIn(View v, float fromX) {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(900);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                fromX, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
        translateAnimation.setDuration(900);

        set.addAnimation(alphaAnimation);
        set.addAnimation(translateAnimation);

        // Set on the set, which shares its interpolator, so the fade and the move use the same
        // timing curve.
        set.setInterpolator(InterpolatorFactory.getInterpolator(6));
        v.startAnimation(set);
    }

    private void initViews() {
        leftValue = (TextView) findViewById(ResourceIds.IdRes.valueLeft);
        rightValue = (TextView) findViewById(ResourceIds.IdRes.valueRight);

        leftContent = findViewById(ResourceIds.IdRes.leftContent);
        rightContent = findViewById(ResourceIds.IdRes.rightContent);
    }

    public void show() {
        animateScaleAlpha(0, 1);
    }

    /**
     * The blocks are made visible whether or not the call animates. Each number gets " GB"
     * appended, so left = 12 displays "12 GB".
     */
    public void setValues(int left, int right, boolean animated) {
        leftContent.setVisibility(VISIBLE);
        rightContent.setVisibility(VISIBLE);
        leftValue.setText(left + " GB");
        rightValue.setText(right + " GB");

        if (animated) {
            slideIn(leftContent, -1f);
            slideIn(rightContent, 1f);
        }
    }
    
    public void hide() {
    	animateScaleAlpha(1, 0);
    }
}
