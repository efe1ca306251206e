/*
 * Renders one bar of a bar graph whose fill height is the current size's share of a fixed bar
 * height. bindData sizes the fill, sets the size texts and places the fill label just above the
 * fill. When animated, the fill slides up from below its parent. When the animation listener
 * reports event type 2, the side label slides in from the right while fading in, and the fill
 * label appears. The side label stays hidden until that point.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.xd1.ui.utils.AnimationStateListener;
import com.zenrivio.xd1.ui.utils.InterpolatorFactory;
import com.zenrivio.xd1ui.ResourceIds.DimenRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.data.BarGraphData;

public class BarGraphItem extends RelativeLayout {
	private BarGraphData data;
	
	private VerticalTextView leftLabel;
	private TextView fillPercentLabel;
	private TextView topLabel;
	private View fillView;
	private View barContainer;
	
	private int barHeight;

	public BarGraphItem(Context context, AttributeSet attrs) {
		// Layout inflation uses this constructor, so inflated bars default to animating and start
		// with the side label hidden.
		this(context, attrs, true);
	}

	public BarGraphItem(Context context, AttributeSet attrs, boolean animate) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(LayoutRes.dashboard_bar_graph_item, this);
		bindViews();
		
		if(animate) {
			leftLabel.setVisibility(View.GONE);
		} 
	}

	private void bindViews() {
		// The bar height is read once in pixels, truncated to an int. getFillHeight scales against
		// it.
		barHeight = getResources().getDimensionPixelOffset(DimenRes.dashboard_bar_graph_height);
		
		leftLabel = (VerticalTextView)findViewById(IdRes.graphLeftLabel);
		topLabel = (TextView)findViewById(IdRes.labelGraphTop);
		fillPercentLabel = (TextView)findViewById(IdRes.labelFillPercent);
		fillView = findViewById(IdRes.graphFillView);
		barContainer = findViewById(IdRes.barContainer);
	}
	
	private void animateLabel() {
		leftLabel.setVisibility(View.VISIBLE);
		// Passing true makes both animations in the set use the set's shared interpolator. The
		// label moves and fades at the same time.
		AnimationSet animations = new AnimationSet(true);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		alphaAnimation.setDuration(900);
		// The label starts one of its own widths to the right and slides back to its laid-out x.
		// Its y does not change.
		TranslateAnimation translateAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 1, 
				TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.RELATIVE_TO_SELF, 0, 
				TranslateAnimation.RELATIVE_TO_SELF, 0);
		// Fill-before applies the starting offset right away, so the label does not flash at its
		// final spot before moving.
		translateAnim.setFillBefore(true);
		translateAnim.setDuration(800);
		translateAnim.setInterpolator(InterpolatorFactory.getInterpolator(3));
		animations.addAnimation(translateAnim);
		animations.addAnimation(alphaAnimation);
		leftLabel.startAnimation(animations);
	}
	
	private void animateFill() {
		// The fill starts one parent height below its place and rises to it, so it appears to grow
		// from the bottom of the bar.
		TranslateAnimation translateAnim = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_PARENT, 0, 
				TranslateAnimation.RELATIVE_TO_PARENT, 0,
				TranslateAnimation.RELATIVE_TO_PARENT, 1, 
				TranslateAnimation.RELATIVE_TO_PARENT, 0);
		translateAnim.setFillBefore(false);
		translateAnim.setDuration(2100);
		translateAnim.setInterpolator(InterpolatorFactory.getInterpolator(2));
		fillView.startAnimation(translateAnim);
		translateAnim.setAnimationListener(new AnimationStateListener() {
			@Override
			public void onAnimationEvent(int type, Object data) {
				// Only event type 2 starts the label animation and reveals the fill label. Other
				// events are ignored.
				if(type == 2) {
					animateLabel();
					fillPercentLabel.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * The fill height is the current/max ratio times the bar height, truncated. For example, 30 of
	 * 120 on a 200 px bar gives 50 px.
	 */
	private int getFillHeight() {
		return (int)((data.getCurrentSize() / data.getMaxSize()) * barHeight);
	}
	
	public void bindData(BarGraphData data, boolean animate) {
		this.data = data;
		
		FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams)fillView.getLayoutParams();
		barParams.height = getFillHeight();
		fillView.setLayoutParams(barParams);
		// The fill label is hidden here and made visible again only by the animation listener.
		fillPercentLabel.setVisibility(View.INVISIBLE);
		// The size is truncated before the unit is appended, so 42.7 with unit GB shows as 42GB.
		fillPercentLabel.setText((int)data.getCurrentSize() + data.getSizeType());

		FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams)fillPercentLabel.getLayoutParams();
		// A bottom margin equal to the fill height puts the label just above the top of the fill.
		labelParams.bottomMargin = barParams.height;
		fillPercentLabel.setLayoutParams(labelParams);
		
		leftLabel.setText(data.getSourceNameLabel());
		topLabel.setText((int)data.getMaxSize() + data.getSizeType());
		
		if(animate) {
			animateFill();
			// Hidden while the fill rises. animateLabel makes the label visible again.
			leftLabel.setVisibility(View.INVISIBLE);
			
		}
	}
}
