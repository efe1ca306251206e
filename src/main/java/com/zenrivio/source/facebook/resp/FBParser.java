/*
 * Base for response parsers. The constructor parses the JSON text once and caches the data array
 * and its length, which subclass accessors index by position. Paging is built lazily on the first
 * getPaging call and then cached.
 */
package com.zenrivio.source.facebook.resp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FBParser {
    protected static final String RESP_KEY_DATA = "data";
    protected static final String RESP_KEY_PAGING = "paging";
    protected JSONObject mJSonObjects;
    protected JSONArray  mJSonObjArray;
    protected int mJSonArrayCount;
    protected Paging mPaging;

    public FBParser(String json) throws JSONException {
        mJSonObjects = new JSONObject(json);
        mJSonObjArray = getJSonObject().optJSONArray(RESP_KEY_DATA);
        // A response without a data array gives a count of 0, so every positional accessor returns
        // null.
        mJSonArrayCount = mJSonObjArray != null ? mJSonObjArray.length() : 0;
    }

    public int getJSonArrayCount() {
        return mJSonArrayCount;
    }

    public String getJSonArrayItemAsStringAt(int position) {
        return position < mJSonArrayCount ? mJSonObjArray.optString(position) : null;
    }

    public JSONObject getJSonArrayItemAt(int position) {
        return position < mJSonArrayCount ? mJSonObjArray.optJSONObject(position) : null;
    }

    public JSONObject getJSonObject() {
        return mJSonObjects;
    }

    /**
     * Only the first call reads the paging key and uses prev; later calls return the cached value
     * and ignore their argument.
     */
    public Paging getPaging(Paging prev) {
        if (mPaging == null) {
            String pagingStr = mJSonObjects.optString(RESP_KEY_PAGING);
            if (pagingStr != null) {
                mPaging = Paging.getPaging(pagingStr,prev);
            } else {
                mPaging = prev;
            }
        }

        return mPaging;
    }
}
