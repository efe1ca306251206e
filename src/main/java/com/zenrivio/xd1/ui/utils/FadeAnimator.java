/*
 * Runs a one-shot alpha fade on a view, from transparent to opaque when show is true or the
 * reverse, accelerating over duration milliseconds.
 */
package com.zenrivio.xd1.ui.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimator {

	public static void fadeView(View view, int duration, boolean show) {
		Animation animation;
		if(show)
		{
			animation = new AlphaAnimation(0.0f, 1.0f);
		}
		else
		{
			animation = new AlphaAnimation(1.0f, 0.0f);
		}
	    animation.setDuration(duration);
	    animation.setInterpolator(new AccelerateInterpolator());
	    view.startAnimation(animation);
	}
}
