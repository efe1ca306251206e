/*
 * Reads a photo tag, a named point with coordinates, from JSON text or a parsed JSONObject. The
 * text overload trims, parses and delegates, logging parse errors under its own tag name and
 * returning null; clone copies all five fields into a new instance.
 */
package com.zenrivio.source.facebook.resp;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookTag {
    private static final String LocalTAG = FacebookTag.class.getSimpleName();
    private String created_time;
    private String id;
    private String name;
    private double x;
    private double y;

    /**
     * Null, blank or unparseable text yields null.
     */
    public static FacebookTag getTag(String strdata) {
        FacebookTag tag = null;
        if (strdata != null)  {
            strdata = strdata.trim();
            if (strdata.length() != 0) {
                try {
                    JSONObject json = new JSONObject(strdata);
                    tag = getTag(json);
                } catch (JSONException e) {
                    ExceptionLogger.logException(LocalTAG, e);
                }
            }
        }
        return tag;
    }

    public static FacebookTag getTag(JSONObject json) {
        FacebookTag fbTag = null;
        if (json == null) {

        } else {
            fbTag = new FacebookTag();
            fbTag.created_time = json.optString("created_time");
            fbTag.id = json.optString("id");
            fbTag.name = json.optString("name");
            // Coordinates come from optDouble, so a missing or non-numeric value is NaN, not 0;
            // check it with Double.isNaN before using it.
            fbTag.x = json.optDouble("x");
            fbTag.y = json.optDouble("y");
        }
        return fbTag;
    }

    @Override
    public FacebookTag clone() {
        FacebookTag tag = new FacebookTag();
        tag.id = id;
        tag.created_time = created_time;
        tag.x = x;
        tag.y = y;
        tag.name = name;

        return tag;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

}
