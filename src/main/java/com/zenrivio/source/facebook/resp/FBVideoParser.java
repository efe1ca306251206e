package com.zenrivio.source.facebook.resp;

import org.json.JSONException;
import org.json.JSONObject;

public class FBVideoParser extends FBParser {
    public FBVideoParser(String json) throws JSONException {
        super(json);
    }

    /**
     * Returns null for a position past the end or for an entry that is not a JSON object.
     */
    public FacebookVideo getVideoAt(int pos) {
        JSONObject jSestObj = getJSonArrayItemAt(pos);
        if (jSestObj == null) {
            return null;
        }
        FacebookVideo fbVideo = FacebookVideo.getVideo(jSestObj);
        return fbVideo;
    }

    public int getVideoCount() {
        return mJSonArrayCount;
    }
}
