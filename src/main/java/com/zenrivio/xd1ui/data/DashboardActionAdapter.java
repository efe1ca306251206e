package com.zenrivio.xd1ui.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.xd1ui.ResourceIds;

import java.util.ArrayList;

/**
 * Provides the rows of a dashboard action list.
 */
public class DashboardActionAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<DashboardAction> items = new ArrayList<DashboardAction>();

    public DashboardActionAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list instance.
     */
    public DashboardActionAdapter(Context context, ArrayList<DashboardAction> items) {
        this.context = context;
        this.items = items;
    }

    public static class DashboardActionViewHolder {
        ImageView iconView;
        TextView textView;
        TextView buttonView;

        public DashboardActionViewHolder(View row) {
            iconView = (ImageView) row.findViewById(ResourceIds.IdRes.ivIcon);
            textView = (TextView) row.findViewById(ResourceIds.IdRes.tvLabel);
            buttonView = (TextView) row.findViewById(ResourceIds.IdRes.btnAction);
        }
    }

    /**
     * Shows the action in the row; a row without icon or button hides them.
     */
    public void bindAction(DashboardAction action, DashboardActionViewHolder holder) {
        holder.textView.setText(action.getText());
        if (action.getIconRes() != 0) {
            holder.iconView.setImageResource(action.getIconRes());
            holder.iconView.setVisibility(View.VISIBLE);
        } else {
            holder.iconView.setVisibility(View.GONE);
        }
        if (action.hasButton()) {
            holder.buttonView.setText(action.getButtonLabel());
            holder.buttonView.setVisibility(View.VISIBLE);
        } else {
            holder.buttonView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    ResourceIds.LayoutRes.adapter_item_dashboard_actions, parent, false);
            convertView.setTag(new DashboardActionViewHolder(convertView));
        }
        bindAction(items.get(position), (DashboardActionViewHolder) convertView.getTag());
        return convertView;
    }
}
