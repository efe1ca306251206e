/*
 * Starts the app's screens with explicit intents, each helper choosing the extras the target reads
 * and the task flags that decide what stays behind it. The device-management and gallery helpers
 * clear the current task, so the new screen starts a fresh task, while the document gallery helper
 * brings back an existing instance.
 */
package com.zenrivio.xd1ui.activities;

import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
	
	/**
	 * These keys are shared by the helpers and the screens that read them; the refresh-type key
	 * also carries the device-management request code.
	 */
	public static String EXTRA_REFRESH_TYPE = "Gallery Refresh Type";
	public static String EXTRA_FROM_SOURCE = "isFromSource";
	public static String EXTRA_TOUR_CLICKED = "isTourClicked";
	public static String EXTRA_SEARCH_CLICKED = "isSearchClicked";
	public static String EXTRA_FROM_SPLASH = "isFromSplash";
	
	public static void startDocumentGallery(Context context){
		Intent intent = new Intent(context, DocumentGalleryView.class);
		// CLEAR_TOP finishes whatever sits above an existing gallery instance instead of stacking
		// a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}
	
	public static void startDeviceManagement(Context context, int requestCode){
		Intent intent = new Intent(context, DeviceMangement.class);
		intent.putExtra(EXTRA_REFRESH_TYPE, requestCode);
		// NO_HISTORY drops this screen from the stack as soon as the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
		
	public static void startGallery(Context context, int refreshType, boolean isTourClicked){
		startGalleryFromSplash(context, refreshType,isTourClicked,false);
	}

	public static void startGalleryFromSplash(Context context, int refreshType, boolean isTourClicked,boolean isFromSplash){
		Intent intent = new Intent(context, GalleryViewExt.class);
		intent.putExtra(EXTRA_FROM_SPLASH, isFromSplash);
		intent.putExtra(EXTRA_REFRESH_TYPE, refreshType);
		intent.putExtra(EXTRA_TOUR_CLICKED, isTourClicked);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	public static void startCloudAccounts(Context context, int refreshType, boolean isFromSource){
		Intent intent = new Intent(context, CloudAccountsActivity.class);
		intent.putExtra(EXTRA_REFRESH_TYPE, refreshType);
		intent.putExtra(EXTRA_FROM_SOURCE, isFromSource);
		// Opened from a source screen, the accounts page stacks on top of the caller so back
		// returns there; otherwise it replaces the whole task.
		if(!isFromSource) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		context.startActivity(intent);
	}
}
