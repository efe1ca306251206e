/*
 * A dashboard section fragment with a heading, a preview of at most three actions and a button
 * that opens the full list in another activity. The heading travels in the arguments bundle and is
 * applied in onCreateView. setItems adds rows to listContainer, so it needs onCreateView to have
 * run first. The full-screen button passes the list by assigning the target activity's static
 * actionItems field before starting it.
 */
package com.zenrivio.xd1ui.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrivio.xd1ui.activities.ActivityDashboardActionsFullView;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.DashboardActionAdapter;
import com.zenrivio.xd1ui.data.DashboardAction;

import java.util.ArrayList;

public class DashBoardListSectionFragment extends Fragment {
    
    private View rootView;
    private LinearLayout listContainer;
    private String heading;
    private ArrayList<DashboardAction> items;
    
    private View.OnClickListener fullScreenClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The list is passed by reference through a static field, not the Intent. It is
            // whatever setItems last stored, or null if setItems was never called.
            ActivityDashboardActionsFullView.actionItems = items;
            Intent fullScreenActionView = new Intent(getActivity(), ActivityDashboardActionsFullView.class);
            startActivity(fullScreenActionView);
        }
    };
    
    /**
     * Used by the FragmentManager when it recreates the fragment; the heading comes back from the
     * arguments.
     */
    public DashBoardListSectionFragment() {
    }

    /**
     * The heading is kept in the arguments and applied in onCreateView, once rootView exists.
     */
    public DashBoardListSectionFragment(String heading) {
        Bundle args = new Bundle();
        args.putString("heading", heading);
        setArguments(args);
    }
    
    private void initViews(){
        View fullScreenBtn = rootView.findViewById(ResourceIds.IdRes.btnFullScreen);
        fullScreenBtn.setOnClickListener(fullScreenClickListener);
        listContainer = (LinearLayout) rootView.findViewById(ResourceIds.IdRes.listContainer);
    }
    
    private void setHeading(String headingText){
        ((TextView)rootView.findViewById(ResourceIds.IdRes.tvHeading)).setText(headingText);
    }
    
    /**
     * Rows are appended, not replaced, so calling this again adds new rows below the earlier ones.
     */
    public void setItems(ArrayList<DashboardAction> actions){
        this.items = actions;
        // Caps the preview at three rows: 5 actions give 3 rows, and 2 actions give 2.
        int count = items.size() < 3 ? items.size() : 3;
        // One adapter supplies the bind logic, while each row gets its own view holder over a
        // newly inflated view.
        DashboardActionAdapter adapter  = new DashboardActionAdapter(getActivity());
        for(int i = 0 ; i < count ; i++){
            // Inflated with listContainer as parent so its layout params apply, but not attached;
            // the next line adds it.
            View item = LayoutInflater.from(getActivity()).inflate(ResourceIds.LayoutRes.adapter_item_dashboard_actions, listContainer, false);
            listContainer.addView(item);
            DashboardActionAdapter.DashboardActionViewHolder viewHolder = new DashboardActionAdapter.DashboardActionViewHolder(item);
            adapter.bindAction(actions.get(i), viewHolder);
            // Add Divider
            View divider = new View(getActivity());
            // Each row, including the last, is followed by a divider one_dp high with a top margin
            // from dashboard_list_divider_margin.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(ResourceIds.DimenRes.one_dp));
            divider.setBackgroundColor(Color.parseColor("#3c495b"));
            params.topMargin = getResources().getDimensionPixelOffset(ResourceIds.DimenRes.dashboard_list_divider_margin);
            divider.setLayoutParams(params);
            listContainer.addView(divider);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(ResourceIds.LayoutRes.view_dashboard_list_section, container, false);
        initViews();
        if (getArguments() != null) {
            heading = getArguments().getString("heading");
        }
        // Without arguments, heading keeps its field value, which is null on a new instance.
        setHeading(heading);
        return rootView;
    }

}
