package com.dropbox.client2.exception;

/**
 * Stand-in for the Dropbox v1 Android SDK's checked exception (see DropboxAPI): a call on the
 * account failed.
 */
public class DropboxException extends Exception {

    public DropboxException(String message) {
        super(message);
    }
}
