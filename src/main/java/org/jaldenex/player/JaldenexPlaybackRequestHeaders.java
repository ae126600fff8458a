/*
 * Builds the Media3 data source factory used for stream playback, always setting the app's user
 * agent. When the stream URL, client id and zap generation all pass validation, it adds two
 * identifying headers. A resolving wrapper attaches them per request only when the request's
 * scheme, host and effective port match the stream URL, so requests to any other origin go out
 * without them. If any check fails, the result is a plain factory with no extra headers.
 */
package org.jaldenex.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class JaldenexPlaybackRequestHeaders {
    public static final String CLIENT_ID_HEADER = "X-Zappen-Client-Id";
    public static final String ZAP_GENERATION_HEADER = "X-Zappen-Zap-Generation";

    /**
     * Eight, four, four, four and twelve lower-case hex digits joined by hyphens; the input is
     * lower-cased before matching, so upper-case hex is accepted too.
     */
    private static final Pattern CLIENT_ID_PATTERN = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");
    /**
     * From 1 to 20 digits with no leading zero: "42" passes, while "0" and "042" fail.
     */
    private static final Pattern GENERATION_PATTERN = Pattern.compile("^[1-9][0-9]{0,19}$");

    private JaldenexPlaybackRequestHeaders() {
    }

    public static DataSource.Factory dataSourceFactory(Context context, String streamUrl,
                                                       String androidClientId,
                                                       String zapGeneration) {
        DefaultHttpDataSource.Factory upstream = new DefaultHttpDataSource.Factory()
                .setUserAgent(JaldenexUserAgent.value(context));
        Uri expectedUri = safeHttpUri(streamUrl);
        // A null id becomes an empty string, which fails the pattern and falls back to the plain
        // factory.
        String clientId = androidClientId == null ? "" : androidClientId.trim().toLowerCase(Locale.US);
        String generation = zapGeneration == null ? "" : zapGeneration.trim();
        if (expectedUri == null
                || !CLIENT_ID_PATTERN.matcher(clientId).matches()
                || !GENERATION_PATTERN.matcher(generation).matches()) {
            return new DefaultDataSource.Factory(context, upstream);
        }
        Map<String, String> privateHeaders = new HashMap<>();
        privateHeaders.put(CLIENT_ID_HEADER, clientId);
        privateHeaders.put(ZAP_GENERATION_HEADER, generation);
        // The private headers are only attached to requests that stay on the stream's origin.
        ResolvingDataSource.Factory guarded = new ResolvingDataSource.Factory(upstream, dataSpec -> {
            if (!sameOrigin(expectedUri, dataSpec.uri)) {
                return dataSpec;
            }
            return dataSpec.withAdditionalHeaders(privateHeaders);
        });
        return new DefaultDataSource.Factory(context, guarded);
    }

    private static Uri safeHttpUri(String streamUrl) {
        if (streamUrl == null || streamUrl.trim().isEmpty()) {
            return null;
        }
        try {
            Uri uri = Uri.parse(streamUrl.trim());
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                return null;
            }
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                return null;
            }
            return uri;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean sameOrigin(Uri expected, Uri candidate) {
        if (candidate == null || candidate.getHost() == null) {
            return false;
        }
        String expectHost = expected.getHost();
        String actualHost = candidate.getHost();
        if (expectHost == null || !expectHost.equalsIgnoreCase(actualHost)) {
            return false;
        }
        if (expected.getScheme() == null
                || candidate.getScheme() == null
                || !expected.getScheme().equalsIgnoreCase(candidate.getScheme())) {
            return false;
        }
        return effectivePort(expected) == effectivePort(candidate);
    }

    private static int effectivePort(Uri uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }
}
