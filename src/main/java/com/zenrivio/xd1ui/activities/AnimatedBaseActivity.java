/*
 * Base for menu screens that adds dashboard fragments into a container and plays two effects on
 * views: a vertical scale pinned at the parent's top edge, and a combined fade and slide.
 * Subclasses supply the click and menu callbacks that the declaration requires.
 */
package com.zenrivio.xd1ui.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.zenrivio.xd1.ui.utils.InterpolatorFactory;
import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.view.DashBoardListSectionFragment;

public abstract class AnimatedBaseActivity extends MenuBaseActivity
		implements View.OnClickListener, MenuBaseActivity.MenuItemListener {

	protected void addFragment(int viewHolderId, DashBoardListSectionFragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(viewHolderId, fragment);
		ft.commit();
	}

	/**
	 * Slide up grows the height from 0 to full; otherwise the height shrinks from full to 0. The
	 * pivot is the parent's top, so the view unrolls downward. The view is made visible first in
	 * both directions so the animation has something to draw.
	 */
	protected void animateScale(View view, int duration, boolean isSlideUp){
		view.setVisibility(View.VISIBLE);
		AnimationSet set = new AnimationSet(true);
		float fromY = isSlideUp?0.0f:1.0f;
		float toY = isSlideUp?1.0f:0.0f;
		Animation animation = new ScaleAnimation(1.0f,1.0f, fromY, toY, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		animation.setDuration(duration);
		animation.setInterpolator(InterpolatorFactory.getInterpolator(1));
		set.addAnimation(animation);
		view.startAnimation(set);
	}

	/**
	 * Fade in moves alpha from 0 to 1 over 1100 ms while sliding over 900 ms from one own height
	 * below into place. Fade out runs the reverse and ends one height lower. Visibility is set
	 * before starting; the animation still draws while it runs, and a faded-out view stays hidden
	 * afterward.
	 */
	protected void animateFade(View view, boolean fadeIn){
		AnimationSet set = new AnimationSet(true);
		view.setVisibility(fadeIn?View.VISIBLE:View.INVISIBLE);
		float fromAlpha = fadeIn?0.0f:1.0f;
		float fromY = fadeIn?1.0f:0.0f;
		Animation animation = new AlphaAnimation(fromAlpha, fadeIn?1.0f:0.0f);
		long duration = 1100;
		animation.setDuration(duration);
		Animation translateAnimation = new TranslateAnimation( Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, fromAlpha );
		translateAnimation.setDuration(900);
		set.addAnimation(animation);
		set.addAnimation(translateAnimation);
		// The set was built to share its interpolator, so this one curve drives both the alpha and
		// the translate child.
		set.setInterpolator(InterpolatorFactory.getInterpolator(0));
		view.startAnimation(set);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
