package com.zenrivio.utils;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Defines string utility methods
 */
public class StringUtils {

	/**
	 * Format template from Server errors. <br>
	 * Ex: Input - The selected path ‘{0}\{1}’ is restricted on this device. <br>
	 * Params - new String[]{"Input", "folder"}; <br>
	 * Output - The selected path ‘Input\folder’ is restricted on this device.
	 * 
	 * @param strTemplate
	 *            Template String
	 * @param arrParam
	 *            Parameters
	 * @return New formatted String
	 */
	public static String formatTemplate(String strTemplate, String[] arrParam) {
		// A null parameter array returns the template untouched. A null template with parameters
		// returns null through the outer catch.
		if (null != arrParam) {
			try {
				StringBuffer sb = new StringBuffer(100);

				int nInpos = 0;
				int nPos = strTemplate.indexOf('{');

				// Each placeholder is read as exactly three characters: a brace, one digit and a
				// closing brace. So only indices 0 to 9 work, e.g. "‘{0}\{1}’" with
				// {"Input","folder"} gives "‘Input\folder’".
				while (-1 != nPos) {
					// Append till stating char
					sb.append(strTemplate.substring(nInpos, nPos));
					// An index past the array re-emits the literal placeholder, e.g. "{5}". A
					// non-digit after the brace drops those three characters.
					try {
						// Append Param
						sb.append(arrParam[Integer.parseInt(strTemplate
								.substring(nPos + 1, nPos + 2))]);
					} catch (IndexOutOfBoundsException e) {
						// If no corresponding params are given append input
						sb.append(strTemplate.substring(nPos, nPos + 3));
					} catch (NumberFormatException e) {
					}

					nInpos = nPos + 3;
					nPos = strTemplate.indexOf('{', nPos + 1);
				}

				// Copies the tail after the last placeholder. With no brace in the template this
				// is the whole template.
				sb.append(strTemplate.substring(nInpos, strTemplate.length()));
				strTemplate = sb.toString();
			} catch (Exception e) {
				/*
				 * Don't worry, the unmodified template is returned
				 */
			}
		}

		return strTemplate;
	}

	/**
	 * Join a list of strings with quotes
	 * 
	 * @param input
	 *            The array list which contains string
	 * @return string after join
	 */
	public static String quoteAndJoin(List<String> input) {
		// ["a","b"] becomes "'a','b'", and an empty list gives "".
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < input.size(); i++) {
			ret.append("'").append(input.get(i)).append("'");
			if (i != input.size() - 1)
				ret.append(",");
		}
		return ret.toString();
	}

	/**
	 * Join a list of strings with specified delimiter
	 * 
	 * @param input
	 *            The array list which contains string
	 * @param delimiter
	 *            The string which is used to join string list
	 * @return string after join
	 */
	public static String join(List<String> input, String delimiter) {
		// Needs at least one element, because an empty list throws from get(0). A single element
		// is returned with no delimiter.
		StringBuffer sb = new StringBuffer(input.get(0));
		int size = input.size();
		for (int i = 1; i < size; i++) {
			sb.append(delimiter).append(input.get(i));
		}
		return sb.toString();
	}

	/**
	 * Join a list of strings with specified delimiter
	 * 
	 * @param input
	 *            The string array which contains string
	 * @param delimiter
	 *            The string which is used to join string list
	 * @return string after join
	 */
	public static String joinArray(String[] input, String delimiter) {
		return join(Arrays.asList(input), delimiter);
	}

	/**
	 * Validate email address
	 * 
	 * @param email
	 *            Email Address
	 * @return <code>true</code> Valid Address <code>false</code> Invalid
	 *         Address
	 */
	public static boolean isValidEmail(String email) {

		// Addresses over 254 characters fail before the pattern runs, and a null email throws.
		if (email.length() > 254)
			return false;

		// The top-level part must be two word characters or one of the listed names, matched
		// case-insensitively.
		final String EMAIL_PATTERN = "^[a-zA-Z0-9_\\']+([\\.\\'-][\\..\\'-]?\\w+)*(\\-)?@\\w+([\\.\\'-]?\\w+)*\\.(\\w{2}|(com|net|org|edu|int|mil|gov|arpa|biz|aero|name|coop|info|pro|museum|mobi|asia|jobs|cat))$";
		Pattern pattern = Pattern.compile(EMAIL_PATTERN,
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}

	/**
	 * Validate the password
	 * 
	 * @param strPassword
	 *            Password string
	 * @return <code>PasswordErrorTypes.CORRECT_RULE</code> Correct Password.
	 *         Otherwise Error types
	 */
	public static PasswordErrorTypes checkPasswordRule(String strPassword) {

		PasswordErrorTypes errcode = PasswordErrorTypes.CORRECT_RULE;
		boolean lenRule = false, smalRule = false, digitRule = false;

		if (null == strPassword)
			return PasswordErrorTypes.ERR_NO_PASSWORD;

		lenRule = ((strPassword.length() >= 8) && (strPassword.length() <= 32));
		smalRule = Pattern.matches("^.*(?=.*[a-zA-Z]).*$", strPassword);
		digitRule = Pattern.matches("^.*(?=.*\\d).*$", strPassword);

		// Rules are checked in the order length, letter, digit, and only the first failure is
		// reported. Length must be 8 to 32 inclusive, and the letter check accepts either case.
		if (!lenRule)
			errcode = PasswordErrorTypes.ERR_RULE_LENGTH;
		else if (!smalRule)
			errcode = PasswordErrorTypes.ERR_NO_SMALL_LETTER;
		else if (!digitRule)
			errcode = PasswordErrorTypes.ERR_NO_DIGIT;

		return errcode;
	}

}
