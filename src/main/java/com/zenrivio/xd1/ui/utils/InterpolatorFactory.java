package com.zenrivio.xd1.ui.utils;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Framework interpolators by code: 1 accelerate, 2 decelerate, 3 accelerate-decelerate,
 * 4 overshoot, 6 bounce; any other code (0) is linear.
 */
public class InterpolatorFactory {

	public static Interpolator getInterpolator(int kind) {
		switch (kind) {
			case 1:
				return new AccelerateInterpolator();
			case 2:
				return new DecelerateInterpolator();
			case 3:
				return new AccelerateDecelerateInterpolator();
			case 4:
				return new OvershootInterpolator();
			case 6:
				return new BounceInterpolator();
			default:
				return new LinearInterpolator();
		}
	}
}
