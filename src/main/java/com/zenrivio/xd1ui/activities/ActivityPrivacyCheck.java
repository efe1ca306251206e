/*
 * Lists files in a DuplicateFileAdapter whose items are string maps, lets the user toggle each
 * item by tapping, and removes every toggled item when the make-private button is pressed.
 * Selection lives in each item's "isSelected" entry as the text "true" or "false", and both the
 * tap handler and the button handler read that key.
 */
package com.zenrivio.xd1ui.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.zenrivio.xd1ui.ResourceIds.DrawableRes;
import com.zenrivio.xd1ui.ResourceIds.IdRes;
import com.zenrivio.xd1ui.ResourceIds.LayoutRes;
import com.zenrivio.xd1ui.ResourceIds.StringRes;
import com.zenrivio.xd1ui.data.DuplicateFileAdapter;
import com.zenrivio.xd1ui.view.HeaderView;

import java.util.HashMap;
import java.util.Iterator;

public class ActivityPrivacyCheck extends Activity {
	
	private HeaderView header;
	private ListView fileList;
	
	private DuplicateFileAdapter adapter;
	
	private OnClickListener makePrivateClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Removes through the iterator so the list can shrink while it is walked; an item
			// without the key parses as false and stays in the list.
			Iterator<HashMap<String, String>> iter = adapter.getItems().iterator();
			while(iter.hasNext()) {
				boolean isSelected = Boolean.parseBoolean(iter.next().get("isSelected"));
				if(isSelected){
					iter.remove();
				}
			}
			// Refreshes the list once, after all removals are done.
			adapter.notifyDataSetChanged();
		}
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 HashMap<String, String> item = (HashMap<String, String>) adapter.getItem(position);
			  // Flips the stored text: a missing entry reads as false and becomes "true" after one
			  // tap, then "false" after the next.
			  boolean isSelected = Boolean.parseBoolean(item.get("isSelected"));
			  item.put("isSelected", ""+!isSelected);
			  adapter.notifyDataSetChanged();
		}
	};

	
	private HeaderView.HeaderActionListener headerListener = new HeaderView.HeaderActionListener() {
		
		@Override
		public void onBackClicked() {
			finish();
		}
		
		@Override
		public void onRightButtonClicked(int item, View v) {}
	};
	
	
	/**
	 * InitViews
	 */
	private void initViews(){
		 fileList    = (ListView) findViewById(IdRes.filelist);	
		 header = (HeaderView) findViewById(IdRes.headerView);
		 
		 adapter = new DuplicateFileAdapter(getApplicationContext(), null);
		 // Item taps toggle selection through itemClickListener.
		 fileList.setAdapter(adapter);
		 fileList.setOnItemClickListener(itemClickListener);
		 
		 View btnMakePrivate = findViewById(IdRes.btnMakePrivate);
		 btnMakePrivate.setOnClickListener(makePrivateClickListener);
	}
	
	/**
	 * Sets up the header
	 */
	private void setupHeader() {
		// An empty array gives the header no right buttons, so onRightButtonClicked is never
		// reached.
		Drawable[] rightButtons = new Drawable[]{};
		header.setHeader(getResources().getDrawable(DrawableRes.backarrowheading), getString(StringRes.privacy_check), 
				true, rightButtons, headerListener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.activity_privacy_check);

		initViews();
		setupHeader();
	}
}
