package com.zenrivio.stubhost;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * Stands in for the phone's URLConnection.getContent(), which gives the response's stream whatever
 * its content type. The JDK's gives an image producer for images, which the app's casts to
 * InputStream cannot take (Drive thumbnails, Facebook photo downloads).
 */
public final class UrlContent {

    private static boolean installed;

    private UrlContent() {
    }

    /** Makes getContent() give the stream from now on, in the whole JVM. */
    public static synchronized void install() {
        if (installed) {
            return;
        }
        installed = true;
        try {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error e) {
            // set already, by an earlier sandbox of this JVM
        }
    }
}
