package com.facebook;

import java.util.Date;

/**
 * Stand-in for the Facebook Android SDK's access token (see com.facebook.login.LoginManager).
 */
public final class AccessToken {

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId, Date expires) {
        this.token = token;
        this.userId = userId;
        this.expires = expires;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
