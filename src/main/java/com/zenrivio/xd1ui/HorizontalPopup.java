/*
 * Popup that holds a horizontal content container with an arrow above it and places it next to an
 * anchor view. Content comes from addView or addFilterSection, which inflates a filter section and
 * fills its FilterCustomView. showAnchored runs the base configurePopup, restores and measures the
 * content, then picks an x offset that keeps the popup inside the right screen edge. It picks a y
 * position above or below the anchor, shrinking the content height when the space is short, and
 * sets the arrow margin to the anchor's center.
 */
package com.zenrivio.xd1ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenrivio.storage.LinkedDeviceInfo;

import java.util.LinkedHashMap;
import java.util.List;

public class HorizontalPopup extends PopupBase {
    private LinearLayout contentLayout = null;
    private ImageView arrowUp;
    private LayoutInflater inflater;
    private View rootView;
    private int popupWidth = 0;
    private int contentHeight;
    
    public HorizontalPopup(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // contentLayout is still null here, so the root is inflated with no parent.
        rootView = inflater.inflate(ResourceIds.LayoutRes.popup_horizontal, contentLayout, false);
        
        contentLayout = (LinearLayout) rootView.findViewById(ResourceIds.IdRes.main);
        // Keeps the layout's original height; showAnchored puts it back before measuring, so a
        // height reduced on one show does not stick on the next.
        contentHeight = contentLayout.getLayoutParams().height;
        arrowUp = (ImageView) rootView.findViewById(ResourceIds.IdRes.arrow_up);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        
        setContentView(rootView);
    }
    
    public void addFilterSection(FilterCustomView.OnFilterListener listener,LinkedHashMap<String, List<LinkedDeviceInfo>> groupedDevices, boolean isAccountFilter){
    	View filterSection = inflater.inflate(ResourceIds.LayoutRes.filter_section_tablet, contentLayout, false);
    	FilterCustomView filterCustomView = (FilterCustomView)filterSection.findViewById(ResourceIds.IdRes.customview);
    	// The section's filter view is filled before the section is added to the popup.
    	filterCustomView.setData(listener, groupedDevices, isAccountFilter);
    	contentLayout.addView(filterSection);
    	
	}
    

    public void addView(View view) {
        contentLayout.addView(view);
    }
    
    public void showAnchored(View anchor) {
        configurePopup();
        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
                location[1] + anchor.getHeight());

        /*
         * This always has to be done at run-time, because the contents of the popup may have
         * changed, thus changing the measured size.
         */
        contentLayout.getLayoutParams().height = contentHeight;
        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

       int rootHeight = rootView.getMeasuredHeight();
        
     // The popup width is measured again on every show.
       popupWidth = rootView.getMeasuredWidth();

        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();

        /*
         * Compute xOffset so that the popup doesn't go off the right edge of the screen.
         * 
         * The arrow margin is measured from the same xOffset the window uses.
         */
        int xOffset = 0;
        int top;
         
        int arrowPosition;
        // True when the space above the anchor is larger than the space below: an anchor with top
        // 900 and bottom 1000 on a 1200 screen gives 900 > 200, so the popup goes above.
        boolean isCutByBottom = anchorRect.top > screenHeight - anchorRect.bottom;
        
        if (anchorRect.right + popupWidth > screenWidth) {
            // Right-aligns popup and anchor: left 600, width 100 and popup width 400 give 600 -
            // 300 = 300, so the popup spans 300 to 700; a negative result is clamped to 0.
            xOffset = anchorRect.left - (popupWidth - anchor.getWidth());
            if(xOffset < 0)xOffset = 0;
            arrowPosition = anchorRect.centerX() - xOffset;
        } else {
            int measureWidth = anchor.getWidth();
            // An anchor wider than the popup gets the popup centered on it; otherwise the left
            // edges line up.
            if(measureWidth > popupWidth){
                xOffset = anchorRect.centerX() - (popupWidth/2);
            } else {
                xOffset = anchorRect.left;
            }
            // The arrow margin is measured from the popup's left edge: an anchor center at 650
            // with an offset of 300 gives 350.
            arrowPosition = anchorRect.centerX() - xOffset;
        }
        
        if(isCutByBottom){
            if(rootHeight > anchorRect.top){
                // When the popup is taller than the space above, the content height becomes the
                // anchor's top minus its height and the window is placed 15 pixels from the top.
                contentLayout.getLayoutParams().height = anchorRect.top - anchor.getHeight();
                top = 15;
            } else {
                // When it fits, the popup's bottom meets the anchor's top.
                top = anchorRect.top - rootHeight;
            }
        } else {
            top = anchorRect.bottom;
            int remainArea = screenHeight - anchorRect.bottom;
            if(rootHeight > remainArea){
                // Below the anchor, content taller than the space left is cut to that space.
                contentLayout.getLayoutParams().height = remainArea;
            }
        }
        
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) arrowUp.getLayoutParams();
        m.leftMargin = arrowPosition;
         
        // The window is placed at xOffset, matching the arrow margin.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, 
                xOffset, top);
    }


}
