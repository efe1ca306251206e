/*
 * Pairs each password-rule outcome with a numeric type and a string resource id from
 * Resources2.Strings. Type 0 is the passing rule and 1 through 6 are failures, and only the type
 * is exposed, through getType().
 */
package com.zenrivio.utils;

import com.zenrivio.resources.Resources2;

public enum PasswordErrorTypes
{
	CORRECT_RULE(0,Resources2.Strings.correct),
	ERR_NO_CAP_LETTER(1,Resources2.Strings.error_no_cap),
	ERR_NO_SMALL_LETTER(2,Resources2.Strings.error_no_small),
	ERR_NO_DIGIT(3,Resources2.Strings.error_no_digit),
	ERR_RULE_LENGTH(4,Resources2.Strings.error_length_rule),
	ERR_NO_PASSWORD(5,Resources2.Strings.no_password),
	ERR_HAS_SPECIAL_CHAR(6,Resources2.Strings.has_special_char);
	
	private int mnType;
	private int mnLabelId;
	PasswordErrorTypes(int nType,int nLabelId){
		this.mnType = nType;
		this.mnLabelId = nLabelId;
	}
	public int getType(){
		return mnType;
	}
}
