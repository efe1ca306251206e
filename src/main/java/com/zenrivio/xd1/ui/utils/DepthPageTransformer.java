package com.zenrivio.xd1.ui.utils;

import android.support.v4.view.ViewPager;
import android.view.View;

public class DepthPageTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View view, float position) {
        // A position of 0 is the centred page, -1 is one page to the left, and 1 is one page to
        // the right.
        int pageWidth = view.getWidth();
        
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0);

        } else if (position <= 0) { // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1);
            // This resets any translation and scale left by the (0,1] branch when the page comes
            // back to the left side.
            view.setTranslationX(0);
            view.setScaleX(1);
            view.setScaleY(1);

        } else if (position <= 1) { // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);
            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);
            // Scale the page down (between 0.74 and 1)
            float scaleFactor = 0.74f + 0.26f * (1 - Math.abs(position));
            // At position 0.5 the scale is 0.74 + 0.13 = 0.87 and the alpha is 0.5.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0);
        }
    }
}
