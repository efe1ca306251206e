/*
 * Builds one settings row from XML attributes. The constructor inflates a layout into this view,
 * then fills the title, an optional subtitle and the left icon. It then shows at most one
 * indicator view, chosen by setIndicatortype.
 */
package com.zenrivio.xd1ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.xd1ui.ResourceIds;

public class SettingsItemView extends RelativeLayout {

	public SettingsItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater li = LayoutInflater.from(context);
		li.inflate(ResourceIds.LayoutRes.settings_item_list, this);

		// The TypedArray is read throughout the constructor and recycled only at its end, after
		// setIndicatortype has run.
		final TypedArray attr = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SettingsItemView);
		String title = attr.getString(ResourceIds.Styleable.SettingsItemView_title_text);
		String subTitle = attr.getString(ResourceIds.Styleable.SettingsItemView_title_sub_text);
		String indicatorType = attr.getString(ResourceIds.Styleable.SettingsItemView_indicator_type);
		TextView mTxtTitle = (TextView)  this.findViewById(ResourceIds.IdRes.tvSettingsTitle);
		mTxtTitle.setText(title);

		TextView txtSubTitle = (TextView)  this.findViewById(ResourceIds.IdRes.tvSettingsTitleSub);
		txtSubTitle.setText(subTitle);
		// A null or empty subtitle hides the subtitle view with GONE, so it takes no space in the
		// row.
		if(subTitle == null || subTitle.equals(""))
		{
			//subTitle text is empty
			txtSubTitle.setVisibility(View.GONE);
		}
		Drawable icon = attr.getDrawable(ResourceIds.Styleable.SettingsItemView_icon_left);
		ImageView mIconList = (ImageView)this.findViewById(ResourceIds.IdRes.icons_list);
    mIconList.setImageDrawable(icon);

		setIndicatortype(indicatorType);
		attr.recycle();
	}

	/**
	 * Set what kind of indicator type is requested.
	 * @param indicatorType can be one of these: none, arrow, checkbox
	 */
	public void setIndicatortype(String indicatorType){
		// Matching ignores case. Null, none or any unknown value leaves both indicator views as
		// the layout set them. Visibility is only ever set to VISIBLE here, so a later call with
		// none does not hide an indicator already shown.
		if (indicatorType == null || indicatorType.equalsIgnoreCase("none")) {
			// do nothing...
		} else if (indicatorType.equalsIgnoreCase("checkbox")) {
			findViewById(ResourceIds.IdRes.indicatorToggle).setVisibility(VISIBLE);
		} else if (indicatorType.equalsIgnoreCase("arrow")) {
			findViewById(ResourceIds.IdRes.indicatorTick).setVisibility(VISIBLE);
		}
	}

}
