package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

/**
 * Stand-in for the Dropbox v1 Android SDK's session (see DropboxAPI). Sign-in is a plain
 * stand-in: a(Context) counts as the user's consent and shows AuthActivity, which closes at once
 * so that the caller resumes; b() then issues a new access token.
 */
public class AndroidAuthSession {

    private String accessToken;
    private boolean signInDone;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
    }

    /** Starts sign-in. */
    public void a(Context context) {
        signInDone = true;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Whether a sign-in is done and waits for b(). */
    public boolean a() {
        return signInDone;
    }

    /** Finishes the sign-in started by a(Context). */
    public void b() {
        if (!signInDone) {
            throw new IllegalStateException("no sign-in to finish");
        }
        signInDone = false;
        accessToken = UUID.randomUUID().toString();
    }

    /** The access token. */
    public String d() {
        return accessToken;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Whether the session holds an access token. */
    public boolean isLinked() {
        return accessToken != null && accessToken.length() > 0;
    }
}
