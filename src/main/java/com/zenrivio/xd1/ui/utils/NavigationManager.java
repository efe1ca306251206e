/*
 * Maps a menu title to the screen it opens. getInstance lazily creates a single shared instance
 * and stores the given context in a static field. navigate compares the title against localized
 * strings in a fixed order and starts the matching activity from that stored context. An unmatched
 * title or the favorites title does nothing.
 */
package com.zenrivio.xd1.ui.utils;

import android.content.Context;
import android.content.Intent;

import com.zenrivio.xd1Base.MenuBaseActivity;
import com.zenrivio.xd1ui.ResourceIds;
import com.zenrivio.xd1ui.activities.ActivityDashboard;
import com.zenrivio.xd1ui.activities.ActivityLauncher;
import com.zenrivio.xd1ui.activities.ActivityManageDuplicates;
import com.zenrivio.xd1ui.activities.SettingsActivity;
import com.zenrivio.xd1ui.activities.SourcesTab;

public class NavigationManager extends MenuBaseActivity {

	private static NavigationManager instance;
	private static Context appContext;

	private NavigationManager() {
	}

	public static NavigationManager getInstance(Context context) {

		if (instance == null) {
			instance = new NavigationManager();
		}

		// Overwritten on every call, even when the instance already exists, so navigate uses the
		// context passed most recently.
		appContext = context;
		return instance;
	}

	@Override
	public int getSelectedPosition() {
		return -4;
	}

	public void navigate(String title) {

		// Titles are matched with case-sensitive String.equals against the current locale's
		// strings, so a title from another locale matches nothing; title must not be null.
		if (title. equals(appContext.getResources()
	    		.getString(ResourceIds.StringRes.GALLERY))) {

			ActivityLauncher.startGallery (appContext, 0, false);

		}  else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.SOURCES))) {

			Intent intent = new Intent(appContext, SourcesTab.class);
			// NEW_TASK is needed because the stored context may not be an Activity; CLEAR_TOP
			// reuses an existing instance in the task and closes the activities above it.
			intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK
	    			| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			appContext.startActivity (intent);

		} else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.SETTINGS))) {

			/* launch settings activity */

		    Intent intent = new Intent(appContext, SettingsActivity.class);
		    intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK
		    			| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		    appContext.startActivity (intent);

		} else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.DOCS))) {

			ActivityLauncher.startDocumentGallery(appContext);

		} else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.FAVORITES))) {

			/* not in use  */

		} else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.DASHBOARD))) {

			Intent intent = new Intent(appContext, ActivityDashboard.class);
			// setFlags replaces all flags with NEW_TASK only, so activities above an existing
			// dashboard are not cleared as they are for Sources and Settings.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);

		} else if (title. equals(appContext.getResources()
				.getString(ResourceIds.StringRes.REVIEW_FREEUP))) {

			/* launch free up activity */
			Intent intent = new Intent(appContext, ActivityManageDuplicates.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);

		}
	}
}
