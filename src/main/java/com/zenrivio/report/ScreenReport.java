/*
 * Factories for screen reports: each returns null for a null argument, and otherwise a frozen
 * report whose string_name1 holds the activity's local class name or the given name.
 */
package com.zenrivio.report;

import android.app.Activity;

public class ScreenReport extends Report {

	public static Report fromActivity(Activity activity) {
		Report result = null;
		if (activity != null) {
			result = new ScreenReport();
			result.putLocalClassName(activity);
			result.getValues(); //to freeze
		}
		return result;
	}

	public static Report fromString(String name) {
		Report result = null;
		if (name != null) {
			result = new ScreenReport();
			result.putName(name);
			result.getValues(); //to freeze
		}
		return result;
	}	

	/**
	 * Blank variants use their argument only for the null check and always store an empty string.
	 */
	public static Report blankFromActivity(Activity activity) {
		Report result = null;
		if (activity != null) {
			result = new ScreenReport();
			result.putString(Keys.string_name1, "");
			result.getValues(); //to freeze
		}
		return result;
	}

	public static Report blankFromString(String name) {
		Report result = null;
		if (name != null) {
			result = new ScreenReport();
			result.putString(Keys.string_name1, "");
			result.getValues(); //to freeze
		}
		return result;
	}	
	
}
