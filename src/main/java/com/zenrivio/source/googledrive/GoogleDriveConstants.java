package com.zenrivio.source.googledrive;

/**
 * Google OAuth 2.0 constants for the Drive login screen and the access token refresh.
 */
public class GoogleDriveConstants {

    /**
     * Consent page loaded in the login screen's WebView.
     */
    public static final String OAUTH_URL = "https://accounts.google.com/o/oauth2/auth";

    /**
     * Full Drive access: list, read and delete files, list changes and read the account.
     */
    public static final String OAUTH_SCOPE = "https://www.googleapis.com/auth/drive";

    /**
     * Loopback redirect; the login screen intercepts it and reads the "code" parameter.
     */
    public static final String REDIRECT_URI = "http://localhost";

    /**
     * Grant type of the authorization code exchange.
     */
    public static final String GRANT_TYPE = "authorization_code";

    /**
     * Token endpoint for the code exchange and the refresh grant.
     */
    public static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
}
