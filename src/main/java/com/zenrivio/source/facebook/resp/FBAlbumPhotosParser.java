/*
 * Reads a photo-list response through FBParser's cached data array. Item pos becomes a
 * FacebookPhoto, and that item's nested comments and tags objects become lists. Each accessor
 * returns null when pos is beyond the array or the item is not a JSON object. A missing comments
 * or tags key throws JSONException to the caller.
 */
package com.zenrivio.source.facebook.resp;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbumPhotosParser extends FBParser {
    private static final String RESP_KEY_COMMENTS = "comments";
    private static final String RESP_KEY_TAGS = "tags";

    public FBAlbumPhotosParser(String json) throws JSONException {
        super(json);
    }

    /**
     * Reads the item's comments value as text, reparses it, and converts each entry of its data
     * array with FacebookComment.getComment, keeping array order. Example:
     * {"comments":{"data":[a,b]}} gives a two-element list. A comments object without data throws
     * JSONException.
     */
    public List<FacebookComment> getCommentsAt(int pos) throws JSONException {
        List<FacebookComment> facebookComments = null;
        JSONObject jSestObj = getJSonArrayItemAt(pos);
        if (jSestObj != null) {
            String strTest = jSestObj.getString(RESP_KEY_COMMENTS);
            if (strTest != null) {
                JSONObject jsonObj = new JSONObject(strTest);
                JSONArray jsonArr = new JSONArray(jsonObj.getString(RESP_KEY_DATA));
                int count = jsonArr.length();

                facebookComments = new ArrayList<FacebookComment>(count);
                for (int i = 0; i < count; i++) {
                    FacebookComment comment = FacebookComment.getComment(jsonArr.getString(i));
                    facebookComments.add(comment);
                }
            }
        }
        return facebookComments;
    }

    public FacebookPhoto getPhotoAt(int pos) {
        JSONObject jSestObj = getJSonArrayItemAt(pos);
        if (jSestObj == null) {
            return null;
        }
        FacebookPhoto fbPhoto = FacebookPhoto.getPhoto(jSestObj);
        return fbPhoto;
    }

    /**
     * Equals the length of the top-level data array, or 0 when the response has none.
     */
    public int getPhotosCount() {
        return mJSonArrayCount;
    }

    /**
     * Mirrors getCommentsAt for the tags key, converting each data entry with FacebookTag.getTag;
     * an empty data array gives an empty list, not null.
     */
    public List<FacebookTag> getTagsAt(int pos) throws JSONException {
        List<FacebookTag> facebookTags = null;
        JSONObject jSestObj = getJSonArrayItemAt(pos);

        if (jSestObj != null) {
            String strTest = jSestObj.getString(RESP_KEY_TAGS);
            if (strTest != null) {
                JSONObject jsonObj = new JSONObject(strTest);
                JSONArray jsonArr = new JSONArray(jsonObj.getString(RESP_KEY_DATA));
                int count = jsonArr.length();

                facebookTags = new ArrayList<FacebookTag>(count);
                for (int i = 0; i < count; i++) {
                    FacebookTag tag = FacebookTag.getTag(jsonArr.getString(i));
                    facebookTags.add(tag);
                }
            }
        }
        return facebookTags;
    }
}
