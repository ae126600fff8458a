/*
 * Asks Android to run the display at a rate matching a video's frame rate, and later withdraws
 * that request. apply chooses the mechanism by SDK level. From S on, with a valid surface, it
 * votes on the surface with a seamless-only or always-switch strategy; on R it uses the plain
 * surface vote; otherwise it writes window layout preferences, optionally pinning a display mode
 * picked by compatibleDisplayMode. clear removes both the surface vote and any window preference.
 * Display work is posted to the UI thread, and failures are logged instead of thrown.
 */
package org.jaldenex.player;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

/**
 * Requests the source content frame rate.
 *
 * The request is advisory at the display layer; Android may still choose
 * a panel mode/cadence.
 */
final class VideoFrameRateHelper {
    private static final String TAG = "ZappenFrameRate";

    private VideoFrameRateHelper() {
    }

    static void apply(Activity activity, Surface surface, float fps) {
        apply(activity, surface, fps, false);
    }

    static void apply(Activity activity, Surface surface, float fps, boolean avoidCadenceJudder) {
        // Null activities and rates that are NaN, infinite or outside 10 to 120 fps are dropped
        // silently, with nothing logged.
        if (activity == null || !Float.isFinite(fps) || fps < 10.0f || fps > 120.0f) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && surface != null && surface.isValid()) {
                    // ALWAYS lets the platform switch modes even when the switch is visible;
                    // ONLY_IF_SEAMLESS keeps the current mode unless the change is seamless.
                    int strict = avoidCadenceJudder
                            ? Surface.CHANGE_FRAME_RATE_ALWAYS
                            : Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS;
                    surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, strict);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && surface != null && surface.isValid()) {
                    surface.setFrameRate(fps, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
                } else {
                    WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    // When avoidCadenceJudder is false, or no exact-multiple mode exists, only
                    // preferredRefreshRate is set and the platform picks the mode.
                    Display.Mode mode = avoidCadenceJudder ? compatibleDisplayMode(display, fps) : null;
                    if (mode != null) {
                        attrs.preferredDisplayModeId = mode.getModeId();
                        // The refresh preference is zeroed so that the pinned mode id alone drives
                        // selection; mode id 0 means no mode preference.
                        attrs.preferredRefreshRate = 0f;
                    } else {
                        attrs.preferredDisplayModeId = 0;
                        attrs.preferredRefreshRate = fps;
                    }
                    activity.getWindow().setAttributes(attrs);
                    Log.i(TAG, "Legacy display target: source=" + fps
                            + " fps, refresh=" + (mode != null ? mode.getRefreshRate() : fps)
                            + " Hz, mode=" + (mode != null ? mode.getModeId() : 0)
                            + ", preferred cadence=" + preferredCadenceMultiple(fps) + "x");
                }

                Log.i(TAG, "Content frame rate requested: " + fps
                        + " fps (non-seamless=" + avoidCadenceJudder + ")");
                // The active mode is read about one second later, giving a requested switch time
                // to take effect before it is logged.
                activity.getWindow().getDecorView().postDelayed(() -> Log.i(TAG,
                        "Active display after frame-rate request: "
                                + activeDisplayMode(activity)), 1_000L);
            } catch (Throwable t) {
                Log.w(TAG, "Could not request content frame rate", t);
            }
        });
    }

    static void clear(Activity activity, Surface surface) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && surface != null && surface.isValid()) {
                    surface.setFrameRate(0f,
                            Surface.FRAME_RATE_COMPATIBILITY_DEFAULT,
                            Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && surface != null && surface.isValid()) {
                    surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
                }

                // Window preferences are reset at every SDK level, since an earlier legacy-path
                // apply may have set them; setAttributes is skipped when both are already zero.
                WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                if (attrs.preferredRefreshRate != 0f || attrs.preferredDisplayModeId != 0) {
                    attrs.preferredRefreshRate = 0f;
                    attrs.preferredDisplayModeId = 0;
                    activity.getWindow().setAttributes(attrs);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Could not clear content frame rate", t);
            }
        });
    }

    /**
     * Produces a log string such as "3840x2160 @ 59.940 Hz", or "unavailable" when there is no
     * activity, no display, or an error.
     */
    static String activeDisplayMode(Activity activity) {
        if (activity == null) {
            return "unavailable";
        }
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            if (display == null) {
                return "unavailable";
            }
            Display.Mode mode = display.getMode();
            if (mode != null) {
                return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                        + " @ " + String.format(Locale.US, "%.3f", mode.getRefreshRate()) + " Hz";
            }
            // Used when getMode returns null; only the refresh rate is known.
            return String.format(Locale.US, "@ %.3f Hz", display.getRefreshRate());
        } catch (Throwable t) {
            Log.w(TAG, "Could not read active display mode", t);
            return "unavailable";
        }
    }

    /**
     * Considers only modes with the current physical resolution whose rate is 1 to 4 times the
     * source within 1%; returns null if none qualify.
     */
    private static Display.Mode compatibleDisplayMode(Display display, float sourceFps) {
        if (display == null) {
            return null;
        }
        Display.Mode current = display.getMode();
        Display.Mode best = null;
        float bestScore = Float.MAX_VALUE;
        int preferredMultiple = preferredCadenceMultiple(sourceFps);

        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth()
                    || mode.getPhysicalHeight() != current.getPhysicalHeight()) {
                continue;
            }
            // Example for 24 fps: 60 Hz gives ratio 2.5, which rounds to 3 with error 0.5 and is
            // skipped. 48 Hz gives ratio 2 and score 0. 24 Hz scores 100 and 72 Hz scores 100.01,
            // so 48 wins, and without it 24 beats 72.
            float ratio = mode.getRefreshRate() / sourceFps;
            int multiplier = Math.round(ratio);
            if (multiplier < 1 || multiplier > 4) {
                continue;
            }
            float error = Math.abs(ratio - multiplier);
            if (error > 0.01f) {
                continue;
            }
            int cadencePenalty = Math.abs(multiplier - preferredMultiple);
            // An error of 0.01 weighs the same as one step of cadence distance; the 0.01 term
            // breaks ties toward the lower multiple.
            float score = error * 10_000f + cadencePenalty * 100f + Math.max(0, multiplier - preferredMultiple) * 0.01f;
            if (score < bestScore) {
                best = mode;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Sources from 23 to 30.1 fps, such as 23.976, 25 or 29.97, prefer double-rate modes; all
     * other rates prefer an exact match.
     */
    private static int preferredCadenceMultiple(float sourceFps) {
        // 24 fps on 60 Hz panels commonly reveals 3:2 pattern judder.
        // The exact 2:1 alternative is the preferred cadence.
        return sourceFps >= 23f && sourceFps <= 30.1f ? 2 : 1;
    }
}
