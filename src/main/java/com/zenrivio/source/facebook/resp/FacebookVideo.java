/*
 * Reads a video object from JSON text or a parsed JSONObject into a record of its id, times,
 * description, thumbnail and source link. When a source link is present, the object overload
 * replaces the name with the file name taken from that link. The two setters let callers replace
 * the thumbnail and source links after parsing.
 */
package com.zenrivio.source.facebook.resp;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookVideo {
    private static final String TAG = FacebookVideo.class.getSimpleName();

    private String created_time;
    private String description;
    private String id;
    private String name;
    private String picture;
    private String source;
    private String updated_time;

    public static FacebookVideo getVideo(String strdata) {
        FacebookVideo video = null;
        // Unlike the other text readers, this one does not trim the text, so whitespace-only input
        // reaches the parser and fails; the failure is logged and the result is null.
        if ((strdata != null) && (strdata.length() != 0)) {

            JSONObject json = null;
            try {
                json = new JSONObject(strdata);
                video = getVideo(json);
            } catch (JSONException e) {
                ExceptionLogger.logException(TAG, e);
            }
        }
        return video;
    }

    public static FacebookVideo getVideo(JSONObject json) {
        FacebookVideo video = null;
        if (json == null) {

        } else {
            video = new FacebookVideo();
            video.id = json.optString("id");
            video.created_time = json.optString("created_time");
            video.description = json.optString("description");
            video.name = json.optString("name");
            video.updated_time = json.optString("updated_time");
            video.picture = json.optString("picture");
            video.source = json.optString("source");
            try {
                // The name comes from the source link: everything from the first '?' onward is
                // dropped, then only the text after the last '/' is kept. For example, a source of
                // a/b/clip.mp4?t=1 gives clip.mp4, and a source with no '/' is kept whole up to
                // the '?'.
                if( video.source != null && video.source.length() != 0 ) {
                    String url = json.optString("source");
                    String[] octs = url.split("\\?");
                    String fname = url;
                    if(octs[0]!= null ) {
                        fname = octs[0].substring(octs[0].lastIndexOf("/") + 1);
                    }
                    if( fname != null )
                        video.name = fname;
                    else
                        video.name = json.optString("name");
                }
            }
            catch(Exception exp)
            {
                ExceptionLogger.logException(TAG, exp);
            }
        }
        return video;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPicture() {
        return picture;
    }

    public String getSource() {
        return source;
    }

    public String getUpdated_time() {
        return updated_time;
    }

    public void setPicture(String pUrl) { this.picture = pUrl; }

    public void setSource(String sUrl) {this.source = sUrl; }
}
