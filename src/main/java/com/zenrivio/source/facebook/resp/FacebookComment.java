/*
 * Builds a comment record from JSON text or a parsed JSONObject, keeping its id, message, creation
 * time, like and reply counts and two flags. The text overload trims and parses the text, then
 * delegates to the object overload, which reads each key with a default. clone copies every field
 * into a fresh instance.
 */
package com.zenrivio.source.facebook.resp;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookComment {
    private boolean can_remove;
    private int comment_count;
    private String created_time;
    private String id;
    private int like_count;
    private String message;
    private boolean user_likes;

    /**
     * Whitespace-only input counts as empty and yields null; text that fails to parse prints its
     * stack trace and also yields null.
     */
    public static FacebookComment getComment(String strdata) {
        FacebookComment comment = null;
        if (strdata != null) {
            strdata = strdata.trim();
            if (strdata.length() != 0) {
                try {
                    JSONObject json = new JSONObject(strdata);
                    comment = getComment(json);
                } catch (JSONException e ) {
                    e.printStackTrace();
                }
            }
        }
        return comment;
    }

    public static FacebookComment getComment(JSONObject json) {
        FacebookComment comment = null;

        if (json == null) {
        } else {

            comment = new FacebookComment();

            // Missing flags read as false and missing counts as 0 through optInt, so a sparse
            // object still gives a usable comment.
            comment.can_remove = json.optBoolean("can_remove", false);
            comment.comment_count = json.optInt("comment_count");
            comment.created_time = json.optString("created_time");
            comment.id = json.optString("id");
            comment.like_count = json.optInt("like_count");
            comment.message = json.optString("message");
            comment.user_likes = json.optBoolean("user_likes", false);
        }
        return comment;
    }

    @Override
    public FacebookComment clone() {
        FacebookComment cloned = new FacebookComment();
        cloned.id = id;
        cloned.user_likes = user_likes;
        cloned.message = message;
        cloned.can_remove = can_remove;
        cloned.like_count = like_count;
        cloned.comment_count = comment_count;
        cloned.created_time = created_time;
        
        return cloned;
    }

    public int getComment_count() {
        return comment_count;
    }

    public String getCreated_time() {
        return created_time;
    }

    public String getId() {
        return id;
    }

    public int getLike_count() {
        return like_count;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCan_remove() {
        return can_remove;
    }

    public boolean isUser_likes() {
        return user_likes;
    }

}
