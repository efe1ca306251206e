/*
 * Maps one photo object of JSON into a record of its ids, times, size, links, poster, place name
 * and image variants. The text overload trims and parses the text before delegating. The object
 * overload copies flat keys directly and passes nested values to From as text and to FacebookThumb
 * as an array. A nested part that fails to parse is logged under the class tag and left empty or
 * null, and the rest of the photo is still returned.
 */
package com.zenrivio.source.facebook.resp;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhoto {

    private static final String TAG = FacebookPhoto.class.getSimpleName();

    private FacebookAlbum album;
    private String backdated_time;
    private String backdated_time_granularity;
    private String created_time;
    private From from;
    private int height;
    private String icon;
    private String id;
    /**
     * Image variants in the same order as the JSON array; a slot is null where that entry failed
     * to parse.
     */
    private FacebookThumb[] images;
    private String link;
    private String location;
    private String name;
    private String page_story_id;
    private String picture;
    private String source;
    private String updated_time;
    private String uri;
    private int width;

    /**
     * Returns null for null, blank or unparseable text; a parse failure is logged.
     */
    public static FacebookPhoto getPhoto(String strdata) {
        FacebookPhoto photo = null;
        if (strdata != null) {
            strdata = strdata.trim();
            if (strdata.length() != 0) {
                try {
                    JSONObject json = new JSONObject(strdata);
                    photo = getPhoto(json);
                } catch (JSONException e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
        }
        return photo;
    }

    public static FacebookPhoto getPhoto(JSONObject json) {

        FacebookPhoto photo = null;
        if (json == null) {

        } else {

            photo = new FacebookPhoto();
            photo.backdated_time = json.optString("backdated_time");
            photo.backdated_time_granularity = json.optString("backdated_time_granularity");
            photo.created_time = json.optString("created_time");
            // optString renders the nested poster object as its JSON text, which From parses
            // again; a missing key gives an empty string and so a null From.
            photo.from = From.getFrom(json.optString("from"));
            // Height and width fall back to 0 when absent.
            photo.height = json.optInt("height");
            photo.icon = json.optString("icon");
            photo.id = json.optString("id");
            photo.link = json.optString("link");
            photo.name = json.optString("name");
            photo.page_story_id = json.optString("page_story_id");
            photo.picture = json.optString("picture");
            photo.source = json.optString("source");
            photo.updated_time = json.optString("updated_time");
            photo.width = json.optInt("width");
            // Only the place's name is kept. A missing place leaves location empty, and a place
            // without a name throws inside the try, is logged, and also leaves location empty.
            String location = json.optString("place");
            String locationText = "";
            if (!location.isEmpty()) {
                try {
                    locationText = new JSONObject(location).getString("name");
                } catch (JSONException je) {
                    ExceptionLogger.logException(TAG, je);
                }
            }
            photo.location = locationText;

            // getJSONArray throws when the key is missing or is not an array; the error is logged
            // and images stays null. An empty array also leaves images null, because getImages
            // returns null when the size is zero.
            try {
                photo.images = FacebookThumb.getImages(json.getJSONArray("images"));
            } catch (JSONException je) {
                ExceptionLogger.logException(TAG, je);
            }
        }
        return photo;
    }

    /**
     * @return the album
     */
    public FacebookAlbum getAlbum() {
        return album;
    }

    /**
     * @return the backdated_time
     */
    public String getBackdated_time() {
        return backdated_time;
    }


    /**
     * @return the backdated_time_granularity
     */
    public String getBackdated_time_granularity() {
        return backdated_time_granularity;
    }


    /**
     * @return the created_time
     */
    public String getCreated_time() {
        return created_time;
    }


    /**
     * @return the from
     */
    public From getFrom() {
        return from;
    }


    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }


    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }


    /**
     * @return the id
     */
    public String getId() {
        return id;
    }


    /**
     * @return the images
     */
    public FacebookThumb[] getImages() {
        return images;
    }


    /**
     * @return the link
     */
    public String getLink() {
        return link;
    }


    /**
     * @return the location
     */
    public String getLocation() {
        return location;
    }


    /**
     * @return the name
     */
    public String getName() {
        return name;
    }


    /**
     * @return the page_story_id
     */
    public String getPage_story_id() {
        return page_story_id;
    }


    /**
     * @return the picture
     */
    public String getPicture() {
        return picture;
    }


    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }


    /**
     * @return the updated_time
     */
    public String getUpdated_time() {
        return updated_time;
    }


    /**
     * @return the uri
     */
    public String getUri() {
        return uri;
    }


    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

}
