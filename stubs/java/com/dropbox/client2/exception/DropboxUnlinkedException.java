package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox v1 Android SDK's exception for a session without an access token
 * (see DropboxAPI).
 */
public class DropboxUnlinkedException extends DropboxException {

    public DropboxUnlinkedException(String message) {
        super(message);
    }
}
