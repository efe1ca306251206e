/*
 * Exposes the items of an albums response's data array as FacebookAlbum objects, returning null
 * for a position past the end or a non-object item.
 */
package com.zenrivio.source.facebook.resp;

import org.json.JSONException;
import org.json.JSONObject;

public class FBAlbumsParser extends FBParser {
    public FBAlbumsParser(String json) throws JSONException {
        super(json);
    }

    public FacebookAlbum getAlbumAt(int pos) {
        JSONObject jSestObj = getJSonArrayItemAt(pos);
        if (jSestObj == null) {
            return null;
        }
        FacebookAlbum fbAlbum = FacebookAlbum.getAlbum(jSestObj);
        return fbAlbum;
    }

    public int getAlbumsCount() {
        return mJSonArrayCount;
    }
}
