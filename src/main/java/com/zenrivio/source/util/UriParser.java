package com.zenrivio.source.util;

import android.net.Uri;

/**
 * <p>
 * Parses a Uri and returns values from its fragment.
 * </p>
 * 
 */
public class UriParser {
	private final Uri mUri;

	public UriParser(String uriString) {
		mUri = Uri.parse(uriString);
	}

	/**
	 * <p>
	 * Get the value specified in the uri.
	 * </p>
	 * 
	 * @param key
	 *            key to fetch the value which is part of uri
	 * @return value for the key passed.
	 */
	public String getUriFragmentParts(String key) {
		// Returns the text after the first occurrence of key, up to the next "&" or the end. The
		// key is matched anywhere, so it should include "=": fragment "a=1&b=2" with key "b="
		// gives "2".
		String fragment = mUri.getFragment();
		if (fragment != null) {
			int index = fragment.indexOf(key);
			if (index >= 0) {
				fragment = fragment.substring(index + key.length());
				if (fragment != null) {
					index = fragment.indexOf("&");
					if (index >= 0) {
						return fragment.substring(0, index);
					} else {
						return fragment;
					}
				}
			}
		}
		return null;
	}
}
