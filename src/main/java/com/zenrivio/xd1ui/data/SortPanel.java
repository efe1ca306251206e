/*
 * Inflates the sort panel layout into a given container and hands the options, listener and
 * starting index to the SortBySelectionView inside it. It also wires the cancel and apply buttons.
 * Apply asks the view to report the current selection; cancel calls the listener's onConfirm when
 * a listener was given.
 */
package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.view.SortBySelectionView;

import java.util.ArrayList;

/**
 *
 * Slate class to show Sort panel
 */
public class SortPanel {

    private RelativeLayout rootView;
    private SortBySelectionView.SelectionListener listener;
    private ArrayList<SortOption> options;
    private int selectedIndex;
    private SortBySelectionView sortView;

    /**
     * Constructor
     *
     * @param context
     * @param container
     * @param listener
     * @param options
     * @param selectedIndex
     */
    public SortPanel( Context context, FrameLayout container,
            SortBySelectionView.SelectionListener listener, ArrayList<SortOption> options, int selectedIndex) {
        this.listener = listener;
        this.options = options;
        rootView = (RelativeLayout) LayoutInflater.from(context).inflate(
                ResourceIds.LayoutRes.sort_main_view, container,false);
        // Added at once; the panel stays in the container until something else removes it.
        container.addView(rootView);
        // Must be set before bindSortView, which passes it on to the view.
        this.selectedIndex = selectedIndex;
        // cancelListener and applyListener are field initializers, so they already exist when the
        // constructor body attaches them.
        rootView.findViewById(ResourceIds.IdRes.cancel).setOnClickListener(
                cancelListener);
        rootView.findViewById(ResourceIds.IdRes.apply).setOnClickListener(
                applyListener);
        bindSortView();
    }

    /**
     * method to initiate Sort Panel view
     */
    private void bindSortView() {
        sortView = (SortBySelectionView) rootView
                .findViewById(ResourceIds.IdRes.sortByView);
        sortView.setData(listener, options, selectedIndex);
    }

    /**
     * Cancel button handler
     */
    private View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a null listener, cancel does nothing.
            if (listener != null) {
                listener.onConfirm();
            }
        }
    };


    /**
     * Apply button handler
     */
    private View.OnClickListener applyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view holds the current choice and the listener given in bindSortView, so
            // reporting the selection is left to it.
            sortView.notifySelected();
        }
    };
}
