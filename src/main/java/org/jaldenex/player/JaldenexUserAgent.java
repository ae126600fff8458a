package org.jaldenex.player;

import android.content.Context;
import android.os.Build;

/**
 * User agent of the app's stream requests: the app name and its installed version name, so a
 * stream server sees which build asks. For example "Zappen/1.4.2 (Android 14)".
 */
public final class JaldenexUserAgent {
    private JaldenexUserAgent() {
    }

    public static String value(Context context) {
        String version = "";
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        return "Zappen/" + (version == null || version.isEmpty() ? "unknown" : version)
                + " (Android " + Build.VERSION.RELEASE + ")";
    }
}
