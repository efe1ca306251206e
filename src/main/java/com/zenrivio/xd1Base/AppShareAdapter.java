/*
 * Turns an array of share targets into list rows: each row shows an app icon at a fixed 100 by 100
 * size and the app's label. Items are held as plain Objects and cast to ResolveInfo when a row is
 * built. Icon and label are loaded through the package manager of the stored context.
 */
package com.zenrivio.xd1Base;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.resources.Resources2;

public class AppShareAdapter extends ArrayAdapter {
    Context context;
    int layoutId;
    Object[] items;

    public AppShareAdapter(Context context, int layoutId, Object[] items) {
        super(context, layoutId, items);
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        // A new row is inflated on each call and not attached to the parent, because the list
        // attaches the returned view itself.
        View row = inflater.inflate(layoutId, parent, false);

        // Sizes are in pixels, so the icon takes 100 by 100 pixels whatever the screen density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams
                (100,
                        100);

        ImageView appImage = (ImageView) row.findViewById(Resources2.Ids.appimage);
        appImage.setLayoutParams(params);
        // Every item must be a ResolveInfo, or this cast throws ClassCastException when its row is
        // drawn.
        appImage.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));

        TextView appName = (TextView) row.findViewById(Resources2.Ids.shareitem);
        appName.setText(((ResolveInfo)items[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        return row;
    }
}
