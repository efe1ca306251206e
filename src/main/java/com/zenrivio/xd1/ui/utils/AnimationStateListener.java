/*
 * Turns the three Animation.AnimationListener callbacks into one abstract onAnimationEvent call
 * that passes a numeric event code and the stored tag field to subclasses.
 */
package com.zenrivio.xd1.ui.utils;

import android.view.animation.Animation;

public abstract class AnimationStateListener implements Animation.AnimationListener {

	private Object tag;

	/** event: 0 = start, 1 = repeat, 2 = end */
	public abstract void onAnimationEvent(int event, Object tag);

	@Override
	public void onAnimationEnd(Animation animation) {
		onAnimationEvent(2, tag);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		onAnimationEvent(1, tag);
	}

	@Override
	public void onAnimationStart(Animation animation) {
		onAnimationEvent(0, tag);
	}
}
