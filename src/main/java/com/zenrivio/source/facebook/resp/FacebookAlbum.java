/*
 * Album model filled from one album JSON object by two static factories. The text factory parses
 * its input and delegates to the object factory. Empty input gives null, and parse errors are
 * logged rather than thrown.
 */
package com.zenrivio.source.facebook.resp;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbum {

    private static final String TAG = FacebookAlbum.class.getSimpleName();
    private String id;
    private boolean can_upload;
    private int count;
    private String cover_photo;
    private String created_time;
    private String description;
    private String link;
    private String location;
    private String name;
    private String privacy;
    /**
     * Null when the type key is missing or not one of the TYPE values.
     */
    private FBResponseStructure.TYPE type;
    private String updated_time;
    private From from;

    /**
     * Returns null for null, empty or unparseable text; the parse error is logged.
     */
    public static FacebookAlbum getAlbum(String strJSon) {
        FacebookAlbum album = null;
        if (strJSon == null || strJSon.length() == 0) {
            return album;
        }
        try {
            JSONObject pagingObj = new JSONObject(strJSon);
            album = getAlbum(pagingObj);
        } catch (JSONException e){
            ExceptionLogger.logException(TAG, e);
        }
        return album;
    }

    /**
     * Fields are read in order. link and from are required, so a missing key throws inside the
     * try. That stops the remaining reads, leaving those fields at their defaults. The partly
     * filled album is still returned, not null; for example, a missing link leaves only id set.
     */
    public static FacebookAlbum getAlbum(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        FacebookAlbum album = new FacebookAlbum();
        try {
            album.id = jsonObject.optString("id");
            album.link = jsonObject.getString("link"); //mandatory field
            album.can_upload = jsonObject.optBoolean("can_upload");
            // count stays 0 when the key is absent. A non-numeric value makes getInt throw, and
            // the later fields are then left unset.
            if (jsonObject.has("count")){
            	album.count = jsonObject.getInt("count");
        	}
            album.cover_photo = jsonObject.optString("cover_photo");
            album.created_time = jsonObject.optString("created_time");
            album.description = jsonObject.optString("description");
            album.location = jsonObject.optString("location");
            album.name = jsonObject.optString("name");
            album.privacy = jsonObject.optString("privacy");
            album.type = FBResponseStructure.getTypeEnum(jsonObject.optString("type"));
            album.updated_time = jsonObject.optString("updated_time");
            // Read last, so a missing from leaves every other field filled and only from null.
            JSONObject jObject = jsonObject.getJSONObject("from"); //mandatory field
            album.from = From.getFrom(jObject);
        } catch (JSONException e){
            ExceptionLogger.logException(TAG, e);
        }
        return album;
    }

    public int getCount() {
        return count;
    }

    public String getCover_photo() {
        return cover_photo;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getDescription() {
        return description;
    }

    public From getFrom() {
        return from;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getPrivacy() {
        return privacy;
    }

    public FBResponseStructure.TYPE getType() {
        return type;
    }

    public String getUpdated_time() {
        return updated_time;
    }

    public boolean isCan_upload() {
        return can_upload;
    }
}
