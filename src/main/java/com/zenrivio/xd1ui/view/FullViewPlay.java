/*
 * Overlay for a media item that switches among four states: a spinning loader, a circular download
 * progress, a play icon and a full-view icon. Each show method sets the visibility of the spinner,
 * progress ring, cancel icon and image view, then calls updateButtonVisibility for the external
 * full-view button. That button comes from setShowFullViewButton and must be set before any show
 * method runs. Progress values are also cached per video and scan type, so getProgress can return
 * the last value set.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenrivio.xd1ui.ResourceIds;

import java.util.HashMap;

public class FullViewPlay extends FrameLayout {

    private ImageView spinnerView;
    private ImageView playOrDownloadView;
    private RotateAnimation spinAnimation;
    private FrameLayout container;
    private View spinnerContainer;
    private View cancelDownloadView;
    private CircularProgressView progressLoader;
    private Button showFullViewButton;
    /**
     * Keys are videoId + "_" + scanType, for example "v42_full"; values last only as long as this
     * view instance.
     */
    private HashMap<String, Float> progressMap = new HashMap<>();

    public FullViewPlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Because a root is passed, inflate attaches the layout to this view and returns this
        // view, so container is this FrameLayout.
        container = (FrameLayout) LayoutInflater.from(context).inflate(
        		ResourceIds.LayoutRes.fullview_playbutton, this);
        spinnerView = (ImageView) container.findViewById(ResourceIds.IdRes.ivSpinner);
        playOrDownloadView = (ImageView)  container.findViewById(ResourceIds.IdRes.playOrDownlaodView);
        progressLoader = (CircularProgressView) container
        		.findViewById(ResourceIds.IdRes.ivProgressLoader);
        spinnerContainer = findViewById(ResourceIds.IdRes.spinnerContainer);
        cancelDownloadView = findViewById(ResourceIds.IdRes.ivCancelDownlaod);

        spinnerView.setImageResource(ResourceIds.DrawableRes.icon_spinner);
        // Turns 0 to 348 degrees around the view's centre, linearly, every 700 ms, repeating until
        // clearAnimation.
        spinAnimation = new RotateAnimation(
                0, 348, Animation.RELATIVE_TO_SELF, .5f,
                Animation.RELATIVE_TO_SELF, .5f);
        spinAnimation.setInterpolator(new LinearInterpolator());
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setDuration(700);
        progressLoader.invalidate();
    }

    /**
     * A true playButton always leaves the image view visible; otherwise it ends invisible, so
     * showFullView's earlier VISIBLE is overridden and only the external button shows.
     */
    private void updateButtonVisibility(boolean isFullview, boolean playButton) {
        if (isFullview) {
            playOrDownloadView.setVisibility(View.INVISIBLE);
            showFullViewButton.setVisibility(View.VISIBLE);
        } else {
            playOrDownloadView.setVisibility(View.INVISIBLE);
            showFullViewButton.setVisibility(View.INVISIBLE);
        }
        if (playButton) {
            playOrDownloadView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An unknown pair returns 0; a null id still forms a key, such as "null_full".
     */
    public float getProgress(String videoId, String scanType) {

        String progressKey = videoId + "_" + scanType;
        if (progressMap.containsKey(progressKey)) {
            return progressMap.get(progressKey);
        } else {
            return 0;
        }

    }

    public void showFullView() {
        playOrDownloadView.setImageResource(ResourceIds.DrawableRes.icon_fullview);
        spinnerContainer.setVisibility(View.GONE);
        playOrDownloadView.setVisibility(View.VISIBLE);
        progressLoader.setVisibility(View.INVISIBLE);
        cancelDownloadView.setVisibility(View.INVISIBLE);
        updateButtonVisibility(true, false);
    }

    /**
     * Updates the ring and caches the same value for getProgress.
     */
    public void setProgress(float progress, String videoId, String scanType) {
        progressLoader.setProgress(progress);
        saveProgress(progress, videoId, scanType);
    }

    public void showPlayButton() {
    	
        // Stops the infinite rotation before the spinner is hidden.
        spinnerView.clearAnimation();
        spinnerContainer.setVisibility(View.INVISIBLE);
        playOrDownloadView.setVisibility(View.VISIBLE);
        playOrDownloadView.setImageResource(ResourceIds.DrawableRes.icon_fullplay);
        progressLoader.setVisibility(View.INVISIBLE);
        cancelDownloadView.setVisibility(View.INVISIBLE);
        updateButtonVisibility(false, true);
    }

    public void saveProgress(float progress, String videoId, String scanType) {
        String progressKey = videoId + "_" + scanType;
        progressMap.put(progressKey, progress);
    }

    public void showSpinner() {
        spinnerContainer.setVisibility(View.VISIBLE);
        playOrDownloadView.setVisibility(View.INVISIBLE);
        progressLoader.setVisibility(View.INVISIBLE);
        // Reset restarts the rotation from 0 each time the spinner is shown.
        spinAnimation.reset();
        spinnerView.startAnimation(spinAnimation);
        cancelDownloadView.setVisibility(View.VISIBLE);
        spinnerView.setVisibility(View.VISIBLE);
        updateButtonVisibility(false, false);
    }

    public void showDownloadProgress() {

        progressLoader.setVisibility(View.VISIBLE);
        spinnerContainer.setVisibility(View.INVISIBLE);
        cancelDownloadView.setVisibility(View.VISIBLE);
        // Clears any play or full-view icon while the ring is visible.
        playOrDownloadView.setImageDrawable(null);

        updateButtonVisibility(false, false);
    }

    public void setShowFullViewButton(Button showFullViewButton) {
        this.showFullViewButton = showFullViewButton;
    }
}
