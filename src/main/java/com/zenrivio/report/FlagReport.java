/*
 * Stores a boolean as int_value1, with true as "0" and false as "1", then freezes.
 */
package com.zenrivio.report;

public class FlagReport extends Report {

	public static Report create(boolean value) {
		Report result = new FlagReport();
		result.putInt(Keys.int_value1, value ? 0 : 1);
		result.getValues(); //to freeze
		return result;
	}
	
}
