/*
 * Holds report fields as strings keyed by Keys, writable only until the report is frozen. Freezing
 * replaces the map with an unmodifiable view and sets the flag, after which every put method
 * silently ignores writes. The first getValues call freezes, so subclass factories call it once
 * filling is done.
 */
package com.zenrivio.report;

import android.app.Activity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class Report {

	public enum Keys {
		Use_TAG, string_name1, string_name2, string_name3, string_name4, long_value1, long_value2, int_value1, int_value2, int_value3
	};

	private Map<Keys,String> values;
	private boolean frozen;
	
	public Report() {
		values = new HashMap<Keys, String>();
		frozen = false;
	}
	
	private void freeze() {
		if (!frozen) {
			setValues(Collections.unmodifiableMap(values));
		}
	}

	/**
	 * Does not freeze; an absent key gives null.
	 */
	public String getValue(Keys key) {
		return values.get(key);
	}
	public Map<Keys,String> getValues() {
		freeze();
		return values;
	}
	
	protected void putInt(Keys key, int value) {
		if (!frozen) {
			values.put(key, String.valueOf(value));
		}
	}
	protected void putLong(Keys key, long value) {
		if (!frozen) {
			values.put(key, String.valueOf(value));
		}
	}
	protected void putString(Keys key, String value) {
		if (!frozen) {
			values.put(key, value);
		}
	}

	public void setValues(Map<Keys,String> values) {
			this.values = values;
	frozen = true;
	}
	
	protected void putLocalClassName(Activity activity) {
		if (!frozen) {
			String localClassName = activity.getLocalClassName();
			// An empty class name leaves string_name1 absent rather than empty.
			if (localClassName.length() != 0) {
				values.put(Keys.string_name1, localClassName);
			}
		}
	}

	protected void putName(String name) {
		if (!frozen) {
			values.put(Keys.string_name1, name);
		}
	}

}
