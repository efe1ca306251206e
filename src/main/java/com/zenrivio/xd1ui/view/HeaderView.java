/*
 * Header bar with a left menu button, a title placed left or centre, an optional subtitle and a
 * row of right image buttons. setHeader configures everything at once and sets the
 * HeaderActionListener that receives back and right-button clicks. Each right button's tag holds
 * its index, which the shared click listener passes on. finishOnBack is cleared by every setHeader
 * call and set only by showBackHeading; when set, a back click finishes the hosting activity after
 * the listener runs. In the layout editor views are not bound, so the setter methods would fail
 * there.
 */
package com.zenrivio.xd1ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.xd1Base.AppUtils;
import com.zenrivio.xd1ui.ResourceIds;

public class HeaderView extends RelativeLayout {

    /**
     * Cast to Activity when back finishes the screen, so that path needs an Activity context.
     */
    private Context context;
    private ImageButton leftMenuButton;
    private TextView leftTextView;
    private TextView centerTextView;
    private TextView centerSubTextView;
    private LinearLayout rightButtonContainer;

    private HeaderActionListener headerListener;
    private boolean finishOnBack = false;

    private OnClickListener leftMenuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener runs before the activity is finished.
            if (headerListener != null) {
                headerListener.onBackClicked();
            }
            if (finishOnBack) {
                ((Activity) context).finish();
            }
        }
    };

    private OnClickListener rightButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (headerListener != null) {
                // The tag is the index stored in addRightButtons.
                int index = AppUtils.toInt(v.getTag());
                headerListener.onRightButtonClicked(index, v);
            }
        }
    };

    public interface HeaderActionListener {
        void onBackClicked();
        void onRightButtonClicked(int index, View view);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(ResourceIds.LayoutRes.header_view, this);

        // In edit mode child views stay unbound and the back listener is not attached.
        if (!isInEditMode()) {
            bindViews();
        }
    }

    private void bindViews() {
        leftMenuButton = (ImageButton) findViewById(ResourceIds.IdRes.headerLeftMenu);
        leftTextView = (TextView) findViewById(ResourceIds.IdRes.headerLeftTextView);
        centerTextView = (TextView) findViewById(ResourceIds.IdRes.headerCenterTextView);
        centerSubTextView = (TextView) findViewById(ResourceIds.IdRes.headerCenterSubTextView);
        rightButtonContainer = (LinearLayout) findViewById(ResourceIds.IdRes.headerRightButtonContainer);

        // initialize
        leftMenuButton.setOnClickListener(leftMenuClickListener);
    }

    /**
     * Buttons replace any added by an earlier setHeader call, with indices starting at 0.
     * A null array throws.
     */
    private void addRightButtons(Drawable[] drawables) {
        rightButtonContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < drawables.length; i++) {
            RelativeLayout container = (RelativeLayout) inflater.inflate(
            		ResourceIds.LayoutRes.header_button_item, rightButtonContainer, false);
            rightButtonContainer.addView(container);

            ImageView ivBtn = (ImageView) container
                    .findViewById(ResourceIds.IdRes.ivBtn);
            ivBtn.setImageDrawable(drawables[i]);
            ivBtn.setTag(i);
            ivBtn.setOnClickListener(rightButtonClickListener);
        }
    }

    public void setHeader(Drawable leftMenuDrawable, String headerText,
            boolean centerHeader, Drawable[] rightDrawables,
            HeaderActionListener listener) {

        // Cleared first so a plain setHeader turns off finish-on-back set by an earlier
        // showBackHeading.
        finishOnBack = false;
        this.headerListener = listener;
        leftMenuButton.setImageDrawable(leftMenuDrawable);
        setHeaderText(headerText, centerHeader);
        // rightDrawables must be non-null.
        addRightButtons(rightDrawables);
    }

    public void showBackHeadingDefault(String headerText) {
        showBackHeading(headerText, true);
    }

    public void showBackHeading(String headerText, boolean centerHeader) {
        // Keeps the current listener and removes all right buttons.
        setHeader(
                getResources().getDrawable(ResourceIds.DrawableRes.backarrowheading),
                headerText, centerHeader, new Drawable[] {}, headerListener);
        // Set after setHeader, which would otherwise reset it.
        finishOnBack = true;
    }

    public void setRightButtonsVisible(boolean visible) {
        // INVISIBLE keeps the buttons' space in the layout.
        rightButtonContainer.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    public void setHeaderText(String headerText, boolean centerHeader) {
        // Only one title view is written; the other keeps any earlier text.
        TextView view = centerHeader ? centerTextView : leftTextView;
        view.setText(headerText);
    }

    public TextView getCenterSubTitleView() {
        return centerSubTextView;
    }

    public void setHeaderSubtitle(String subtitle, boolean visible) {
        centerSubTextView.setText(subtitle);
        centerSubTextView.setVisibility(visible ? VISIBLE : GONE);
    }

}
