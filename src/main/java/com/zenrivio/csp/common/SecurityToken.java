/*
 * Carries one key and value string pair that can be passed between Android components as a
 * Parcelable. It writes the key and then the value, and reads them back in the same order.
 */
package com.zenrivio.csp.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class abstracts the Security token structure.
 * 
 *
 */
public class SecurityToken implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	public String getKey() {
		return mKey;
	}

	public String getValue() {
		return mValue;
	}

	public void readParcel(Parcel source) {
		String key = source.readString();// Read back in the order written
		String value = source.readString();
		setKey(key);
		setValue(value);

	}

	public void setKey(String key) {
		mKey = key;
	}

	public void setValue(String value) {
		mValue = value;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Token information -- ");
		sb.append("Key = \"");
		sb.append(getKey());
		sb.append("\" -- Value = \"");
		sb.append(getValue());
		sb.append("\" --");
		return sb.toString();
	}

	/**
	 * Must stay in step with readParcel: a new field has to be written and read at the same
	 * position in both.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(getKey());
		dest.writeString(getValue());
	}

	public static final Parcelable.Creator<SecurityToken> CREATOR = new Parcelable.Creator<SecurityToken>() {

		@Override
		public SecurityToken createFromParcel(Parcel source) {
			return new SecurityToken(source); // Using parcelable constructor
		}

		@Override
		public SecurityToken[] newArray(int size) {
			return new SecurityToken[size];
		}

	};

	public static final String KEY = "key";

	public static final String VALUE = "value";

	/**
	 * Both fields start as empty strings, so a token from the no-argument constructor prints Key =
	 * "" and Value = "". The setters store null as given.
	 */
	private String mKey = "";

	private String mValue = "";

	public SecurityToken() {

	}

	public SecurityToken(Parcel source) {
		readParcel(source);
	}

	public SecurityToken(String key, String value) {
		mKey = key;
		mValue = value;
	}
}
