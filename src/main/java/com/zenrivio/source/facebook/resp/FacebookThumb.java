/*
 * Turns a JSON array of image variants into an array of height, source and width records. The text
 * overload trims and parses the array, then hands it to the array overload. The array overload
 * builds one record per element and logs any element that fails under the class tag.
 */
package com.zenrivio.source.facebook.resp;

import com.zenrivio.utils.ExceptionLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookThumb {
    private static final String TAG = FacebookThumb.class.getSimpleName();

    public static FacebookThumb[] getImages(String strdata) {
        FacebookThumb[] thumb = null;
        if (strdata != null) {
            strdata = strdata.trim();
            if (strdata.length() != 0) {
                try {
                    JSONArray array = new JSONArray(strdata);
                    thumb = getImages(array);

                } catch (JSONException e) {
                    ExceptionLogger.logException(TAG, e);
                }
            }
        }
        return thumb;
    }

    public static FacebookThumb[] getImages(JSONArray jarray) {
        // Null or empty input gives null, not a zero-length array, so callers must check for null.
        FacebookThumb[] thumb = null;
        if (jarray != null) {
            int size = jarray.length();
            if (size != 0) {
                // The result has exactly one slot per input element; a failed element leaves its
                // slot null rather than shortening the array.
                thumb = new FacebookThumb[size];
                for (int i = 0; i < size; i++) {
                    try {
                        // getString turns an object element into its JSON text, which is then
                        // parsed again into a JSONObject.
                        JSONObject obj = new JSONObject(jarray.getString(i));
                        FacebookThumb fThumb = new FacebookThumb();
                        fThumb.height = obj.optInt("height");
                        fThumb.source = obj.optString("source");
                        fThumb.width = obj.optInt("width");
                        thumb[i] = fThumb;
                    } catch (JSONException e) {
                        ExceptionLogger.logException(TAG, e);
                    }

                }
            }
        }
        return thumb;
    }

    private int height;
    private String source;
    private int width;

    public int getHeight() {
        return height;
    }

    public String getSource() {
        return source;
    }

    public int getWidth() {
        return width;
    }
}
