/*
 * A container that builds one BarGraphItem per BarGraphData in an inner LinearLayout and forwards
 * bar clicks to a caller's listener. setData stores the list and the listener, then adds the bars.
 * Each bar's tag holds its data, so one shared click listener can tell which bar was hit.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.data.BarGraphData;

import java.util.ArrayList;

public class DashBoardGraphContainerView extends RelativeLayout {

    public interface BarClickListener {
        void onBarClicked(BarGraphData data);
    }

    private LinearLayout graphContainer;

    private ArrayList<BarGraphData> barData;

    private BarClickListener listener;

    private OnClickListener barClickListener = new OnClickListener() {
        
        @Override
        public void onClick(View v) {
            BarGraphData data = (BarGraphData) v.getTag();
            // Calls the listener given to setData directly, so that listener must be non-null
            // before any bar is clicked.
            listener.onBarClicked(data);
        }
    };

    public DashBoardGraphContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.dashboard_graph_container, this);
        initViews();
    }

    private void initViews() {
        graphContainer = (LinearLayout) findViewById(ResourceIds.IdRes.graphContaienr);
    }
    
    private void addBars(){
        
        // Bars are appended to any existing children, so a second setData adds a second set.
        for( int i = 0 ; i < barData.size() ; i++){
           BarGraphItem graphItem = new BarGraphItem(getContext(), null, false);
           graphContainer.addView(graphItem);
           graphItem.bindData(barData.get(i), true);
           graphItem.setOnClickListener(barClickListener);
           graphItem.setTag(barData.get(i));
        }
    }
    
    public void setData(ArrayList<BarGraphData> data, BarClickListener clickListener){
        barData = data;
        this.listener = clickListener;
        addBars();
    }
}
