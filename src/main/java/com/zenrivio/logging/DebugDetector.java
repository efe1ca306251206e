package com.zenrivio.logging;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenrivio.utils.SignatureVerifier;

/**
 * To determine if the APK is in debug mode.
 */
public final class DebugDetector {

    // Determine if the APK is built using debug flag.
    private static boolean isDebuggable(Context context) {
        // True if this app is built debuggable.
        boolean debug;

        debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // Otherwise, true only if "<package>.plugin" is debuggable and its signatures match this
        // app's.
        if (!debug) {
            // Any failure, including the plugin not being installed, leaves debug as already set.
            try {
	                    PackageInfo pi = context.getPackageManager().getPackageInfo(
	                            context.getPackageName() + ".plugin", PackageManager.GET_SIGNATURES);
	                // Check also if the plugin is signed with same certificate
	                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)
	                        != 0 &&
	                        SignatureVerifier.hasMatchingSignature(context, pi.signatures)) {
	                    debug = true;
                } else {
                    // If there is no matching signature, then the plugin is not a debug
					// version,
                    // or it is tampered.
                    debug = false;
                }
            } catch (Exception e) {
                // Nothing to do here
            }
        }
        return debug;
    }

    /**
     * Determine if the application is in debug mode. <br>
     * <br>
     * Returns the value from isDebuggable(Context context).
     * 
     * @param context The application context.
     * @param metadataName Not used.
     * @param force Not used.
     * @return <code>true</code> if it is in debug mode. <code>false</code> if
     *         it is not
     */
    public static boolean isDebuggable(Context context, String metadataName, boolean force) {
        // metadataName and force are ignored.
        return isDebuggable(context);
    }
}
