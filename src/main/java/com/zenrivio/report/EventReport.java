/*
 * Builds a frozen event report: three strings under the first three string keys, and the long
 * value as decimal text.
 */
package com.zenrivio.report;

public class EventReport extends Report {

	public static Report create(String category, String action, String label, long value) {
		Report result = new EventReport();
		result.putString(Keys.string_name1, category);
		result.putString(Keys.string_name2, action);
		result.putString(Keys.string_name3, label);
		result.putLong(Keys.long_value1, value);
		result.getValues(); //to freeze
		return result;
	}
	
}
