/*
 * Turns a JSON object's text, or an already parsed JSONObject, into a small record of an id, a
 * name and an email. The text overload parses the text and hands it to the object overload, which
 * copies the three keys; neither throws, and both return null when there is nothing to read.
 */
package com.zenrivio.source.facebook.resp;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBasicDetail {
    private String id;
    private String name;
    private String email;


    /**
     * Returns null, without logging, for null or empty text and for text that does not parse as a
     * JSON object.
     */
    public static FacebookBasicDetail getBasicDetail(String strdata) {
        FacebookBasicDetail basicDetail = null;
        JSONObject json = null;
        if ((strdata != null) && (strdata.length() != 0)) {
            try {
                json = new JSONObject(strdata);
            } catch (JSONException e) {
                return basicDetail;
            }

            basicDetail = getBasicDetail(json);
        }
        return basicDetail;
    }

    public static FacebookBasicDetail getBasicDetail(JSONObject json) {
        FacebookBasicDetail basicDetail = null;
        if (json == null) {

        } else {

            basicDetail = new FacebookBasicDetail();

            // optString gives an empty string for a missing key, so a built record holds empty
            // strings rather than nulls for absent keys.
            basicDetail.id = json.optString("id");
            basicDetail.name = json.optString("name");
            basicDetail.email = json.optString("email");

        }
        return basicDetail;
    }


    public String getEmail() {
        return email;
    }


    public String getId() {
        return id;
    }


    public String getName() {
        return name;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("Name:").append(name).append(", email:").append(email);
        return builder.toString();

    }


}
