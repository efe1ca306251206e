/*
 * Holds a parsed reply code and raw body; only code 0 counts as success, so -1 fails.
 */
package com.zenrivio.network;

public class NetworkResponse {
    private int code;
    private String body;

    public NetworkResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }
}
