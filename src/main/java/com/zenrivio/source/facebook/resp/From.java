/*
 * Reads the poster of an item, an id and a name, from JSON text or a parsed JSONObject. The text
 * overload returns null without logging when the text is null, empty or does not parse, and clone
 * copies both fields into a new instance.
 */
package com.zenrivio.source.facebook.resp;

import org.json.JSONException;
import org.json.JSONObject;

public class From {
	private String id;
	private	String name;
	
	public static From getFrom(String strdata) {
	    From from = null;
	    JSONObject json = null;
	    if ((strdata != null) && (strdata.length() != 0)) {
                try {
                    json = new JSONObject(strdata);
                } catch (JSONException e) {
                        return from;
                }
                from = getFrom(json);
	    }
	    return from;
	}
	
	public static From getFrom(JSONObject json) {
		From from = null;
		if (json == null) {

		} else {
			from = new From();
			from.id = json.optString("id");
			from.name = json.optString("name");
		}
		return from;
	}
	
	@Override
	public From clone() {
	    From cloned = new From();
	    cloned.id = id;
	    cloned.name = name;

	    return cloned;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
