/*
 * Callback for a finished request's response and for progress in bytes.
 */
package com.zenrivio.network;

public interface ResponseCallback {
    void onResponse(NetworkResponse response);
    void onProgress(long currentBytes);
}
