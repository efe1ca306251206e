/*
 * Holds the paging block of a list response: next and previous links, plus before and after
 * cursors in the nested Cursors type. The overloads that take a Paging reuse that instance, so a
 * caller can refill one object page after page. hasNext tells whether another page link is
 * present.
 */
package com.zenrivio.source.facebook.resp;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Paging {

    /**
     * Cursors reads like the other parsers: null for null, empty or unparseable text, otherwise
     * both keys, with empty strings for missing ones.
     */
    public static class Cursors {
        private String after;
        private String before;

        public static Cursors getCursors(String strdata) {
            Cursors cur = null;
            JSONObject json = null;
            if ((strdata != null) && (strdata.length() != 0)) {
                    try {
                        json = new JSONObject(strdata);
                    } catch (JSONException e) {
                            return cur;
                    }

                    cur = getCursors(json);
            }
            return cur;
        }

        public static Cursors getCursors(JSONObject json) {
            Cursors cur = null;
            if (json == null) {

            } else {

                cur = new Cursors();
                cur.after = json.optString("after");
                cur.before = json.optString("before");
            }
            return cur;
        }

        public String getAfter() {
            return after;
        }

        public String getBefore() {
            return before;
        }

    }

    private String next;
    private String previous;
    private Cursors cursors;

    public static Paging getPaging(String strdata) {
        return getPaging(strdata, null);
    }

    /**
     * The given instance is reset before parsing, so null, empty or unparseable text returns a
     * cleared Paging rather than null or stale links.
     */
    public static Paging getPaging(String strdata, Paging paging) {
        JSONObject json = null;
        if (paging != null) {
            paging.reset();
        } else {
            paging = new Paging();
        }
        if ((strdata != null) && (strdata.length() != 0)) {
            try {
                json = new JSONObject(strdata);
            } catch (JSONException e) {
                return paging;
            }
            paging = getPaging(json, paging);
        }
        return paging;
    }

    public static Paging getPaging(JSONObject json) {
        return getPaging(json, null);
    }

    /**
     * Returns null only when both json and paging are null; a missing cursors key becomes an empty
     * string and so null cursors.
     */
    public static Paging getPaging(JSONObject json, Paging paging) {

        if (json != null) {

            if (paging == null) {
                paging = new Paging();
            }
            paging.next = json.optString("next");
            paging.previous = json.optString("previous");
            paging.cursors = Cursors.getCursors(json.optString("cursors"));
        }
        return paging;
    }

    public Cursors getCursors() {
        return cursors;
    }

    public String getNext() {
        return next;
    }

    public String getPrevious() {
        return previous;
    }

    public boolean hasNext() {
        // A missing next key reads as an empty string through optString, so on a last page this
        // gives false; a whitespace-only link also counts as absent.
        return next != null && !TextUtils.isEmpty(next.trim());
    }

    public void reset() {
        this.next = null;
        this.previous = null;
        this.cursors = null;
    }
}
