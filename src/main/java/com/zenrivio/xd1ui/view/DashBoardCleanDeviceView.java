/*
 * A dashboard panel whose progress bar acts as a storage-clean meter, driven by a Handler loop in
 * which each message's what field is the next progress value. setData zooms in the pie chart and,
 * after 700 ms, starts the loop rising toward 100. Clicking the free-up button restarts the loop
 * at 100 and drains it to 0. At 0 the info view is swapped for the success view with
 * scale-and-fade animations, and the button turns grey.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenrivio.xd1.ui.utils.InterpolatorFactory;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.CleanDeviceData;

public class DashBoardCleanDeviceView extends RelativeLayout{
    
    public ImageView arrowPrev;
    public View freeUpStorageButton;
    private View cleanSuccessView, cleanInfoView;
    private ProgressBar  progressBar;
    /**
     * Milliseconds between steps of 2. Filling from 0 to 100 takes 50 messages, about 700 ms, and
     * draining from 100 to 0 takes about 1750 ms.
     */
    private int increaseDelay = 14, decreaseDelay = 35;
    /**
     * Set by the first click and never reset in this class, so later clicks do nothing and the
     * loop only counts down from then on.
     */
    private boolean isCleaning = false;
    private CleanDeviceData cleanData;

    private OnClickListener freeUpClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            if(!isCleaning){
                isCleaning = true;
                // Clears the pending rising step, then posts 100 after 10 ms, so the meter jumps
                // to full before draining.
                progressHandler.removeCallbacksAndMessages(null);
                progressHandler.sendEmptyMessageDelayed(100, 10);
            }
        }
    };
    
    private Handler progressHandler = new Handler(){
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg); 
            
            // The message code is the progress value itself, so each step posts an empty message
            // whose what is the next value.
            int progress = msg.what;
            progressBar.setProgress(progress);
            
            if(isCleaning){
                // Draining starts at 100 and steps by 2 (100, 98, … 0), so it lands exactly on 0
                // and stops there.
                if(progress <= 0){
                    cleanSuccessView.setVisibility(View.VISIBLE);
                    cleanInfoView.setVisibility(View.INVISIBLE);
                    // Clean Info View Close Animation
                    animateView(cleanInfoView, 1, 0, true);
                    // Success View Open Animation
                    animateView(cleanSuccessView, 0, 1, true);
                    freeUpStorageButton.setBackgroundColor(Color.parseColor("#d0d5d8"));
                }else{
                    // Rising from 2 goes 4, 6, … 100 and then stops, because 100 is not below 100.
                    progressHandler.sendEmptyMessageDelayed(progress-2, decreaseDelay);
                }
            }else{
                if(progress < 100){
                    progressHandler.sendEmptyMessageDelayed(progress+2, increaseDelay);
                }
            }
        }
    };

    public DashBoardCleanDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.dashboard_clean_dev_view, this);
        initViews();
    }
    
    private void initViews(){
        freeUpStorageButton = findViewById(ResourceIds.IdRes.btnFreeUpStorage);
        cleanSuccessView = findViewById(ResourceIds.IdRes.cleanSuccessContainer);
        cleanInfoView = findViewById(ResourceIds.IdRes.cleanInfoContainer);
        arrowPrev = (ImageView) findViewById(ResourceIds.IdRes.ivArrowPrev);
        progressBar = (ProgressBar) findViewById(ResourceIds.IdRes.progressBar);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        
        freeUpStorageButton.setOnClickListener(freeUpClickListener);
    }
    
    private void animateView(View mView,float startScale, float endScale, boolean animateAlpha){
        AnimationSet animationSet=new AnimationSet(true);
        // Both axes scale about the view's centre, 0.5 of its own width and height.
        ScaleAnimation sc = new ScaleAnimation(startScale, endScale, startScale, endScale,ScaleAnimation.RELATIVE_TO_SELF, 0.5f ,ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        sc.setDuration(700);
        
        animationSet.setInterpolator(InterpolatorFactory.getInterpolator(4));
        
        animationSet.addAnimation(sc);
        
        if(animateAlpha){
            // The alpha reuses the scale bounds, so a scale from 0 to 1 also fades in and a scale
            // from 1 to 0 fades out.
            AlphaAnimation fadeIn = new AlphaAnimation(startScale, endScale);
            fadeIn.setDuration(700);
            animationSet.addAnimation(fadeIn);
        }
        
        mView.startAnimation(animationSet);
    }
    
    private void animatePieChart(){
        animateView(findViewById(ResourceIds.IdRes.pieCharContainer), 0, 1, true);
    }
    
    public void setData( CleanDeviceData data){
        this.cleanData = data;
        animatePieChart();
        // Starts the rising loop at 2 after 700 ms, the same length as the chart animation.
        progressHandler.sendEmptyMessageDelayed(2, 700);
    }

}
