/*
 * Chooses which Media3 video decoders a player may use and publishes a JSON list of the device's
 * H.264 (video/avc) decoders. getDecoderInfos takes Media3's default list and, for video MIME
 * types, filters it by mode: automatic keeps every decoder, hardware and software keep the
 * matching kind, and explicit keeps only the named decoder for video/avc. A static cache, rebuilt
 * at most once a minute under a lock, holds the sorted avc decoder list and its JSON text.
 * descriptorForCodecName looks up that cache and falls back to guessing from the name. The cache
 * is filled only through refreshAvailableAvcDecoders, so the JSON reads "[]" until that has run.
 */
package org.jaldenex.player;

import android.os.SystemClock;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JaldenexMedia3DecoderSelector implements MediaCodecSelector {
    /**
     * The constructor maps any integer other than these four mode values to MODE_AUTOMATIC.
     */
    public static final int MODE_AUTOMATIC = 0;
    public static final int MODE_HARDWARE = 1;
    public static final int MODE_SOFTWARE = 2;
    public static final int MODE_EXPLICIT = 3;

    /**
     * A refresh within 60 s of the last fill reuses the cache.
     */
    private static final long CACHE_VALIDITY_MS = 60_000L;
    private static final Object CACHE_LOCK = new Object();
    /**
     * elapsedRealtime of the last fill, with 0 meaning never filled; it is read without the lock
     * on the fast path.
     */
    private static volatile long cacheTimestampMs;
    /**
     * The list and JSON are replaced as whole objects under CACHE_LOCK and read without it.
     */
    private static volatile List<MediaCodecInfo> cachedAvcInfos = Collections.emptyList();
    private static volatile String cachedAvcJson = "[]";

    private final int mode;
    private final String explicitCodecName;

    public JaldenexMedia3DecoderSelector(int mode, String explicitCodecId) {
        this.mode = isKnownMode(mode) ? mode : MODE_AUTOMATIC;
        // Accepts either an "android:" id as written into the descriptors or a bare codec name.
        explicitCodecName = codecNameFromId(explicitCodecId);
    }

    /**
     * Returns the last cached text without refreshing it.
     */
    public static String getAvailableAvcDecodersJson() {
        return cachedAvcJson;
    }

    public static void refreshAvailableAvcDecoders() {
        ensureCache(false);
    }

    /**
     * A cached decoder matched case-insensitively returns its full descriptor, but with rank 0
     * instead of its sorted position. Any other non-blank name gets a descriptor guessed from the
     * name alone, marked available and counted as hardware unless the name looks like software; a
     * blank or null name gives an empty object.
     */
    public static JSONObject descriptorForCodecName(String codecName) {
        String normalized = codecName == null ? "" : codecName.trim();
        if (normalized.isEmpty()) {
            return new JSONObject();
        }
        for (MediaCodecInfo info : cachedAvcInfos) {
            if (normalized.equalsIgnoreCase(info.name)) {
                return descriptorFor(info, 0);
            }
        }
        JSONObject descriptor = new JSONObject();
        try {
            descriptor.put("id", "android:" + normalized);
            descriptor.put("displayName",
                    displayName(normalized, !looksSoftware(normalized), looksSoftware(normalized)));
            descriptor.put("elementName", normalized);
            descriptor.put("pluginName", "AndroidX Media3");
            descriptor.put("androidCodecName", normalized);
            descriptor.put("backend", backendFor(normalized));
            descriptor.put("rank", 0);
            descriptor.put("isHardware", !looksSoftware(normalized));
            descriptor.put("isSoftware", looksSoftware(normalized));
            descriptor.put("isSecure", normalized.toLowerCase(Locale.ROOT).endsWith(".secure"));
            descriptor.put("isAvailable", true);
            descriptor.put("sinkCaps", "video/avc");
            descriptor.put("sourceCaps", "Android Surface");
        } catch (Exception ignored) {
        }
        return descriptor;
    }

    /**
     * Non-video MIME types pass through unfiltered, and the kept decoders stay in the default
     * list's order.
     */
    @Override
    public List<MediaCodecInfo> getDecoderInfos(
            String mimeType, boolean requiresSecureDecoder,
            boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> allDecoders = MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        if (!MimeTypes.isVideo(mimeType)) {
            return allDecoders;
        }

        List<MediaCodecInfo> selected = new ArrayList<>();
        for (MediaCodecInfo info : allDecoders) {
            if (info == null) {
                continue;
            }
            // A hardware-accelerated decoder with a software-looking name passes both the hardware
            // and software filters, while one that is neither is dropped by both.
            if (mode == MODE_HARDWARE && !isHardware(info)) {
                continue;
            }
            if (mode == MODE_SOFTWARE && !isSoftware(info)) {
                continue;
            }
            // In explicit mode any video type other than video/avc gets an empty list.
            if (mode == MODE_EXPLICIT) {
                if (!"video/avc".equals(mimeType)
                        || !info.name.equalsIgnoreCase(explicitCodecName)) {
                    continue;
                }
            }
            selected.add(info);
        }
        return selected;
    }

    /**
     * Double-checked: freshness is tested once without the lock and again inside it, so concurrent
     * callers do not both query the codec list; force skips the freshness test.
     */
    private static void ensureCache(boolean force) {
        long now = SystemClock.elapsedRealtime();
        if (!force && cacheTimestampMs != 0L
                && now - cacheTimestampMs < CACHE_VALIDITY_MS) {
            return;
        }
        synchronized (CACHE_LOCK) {
            if (!force && cacheTimestampMs != 0L
                    && now - cacheTimestampMs < CACHE_VALIDITY_MS) {
                return;
            }
            List<MediaCodecInfo> decoders = new ArrayList<>();
            try {
                // A failed query leaves the list empty, yet the cache is still stamped, so the
                // next real query waits out the minute.
                decoders.addAll(MediaCodecSelector.DEFAULT.getDecoderInfos(
                        "video/avc", false, false));
            } catch (MediaCodecUtil.DecoderQueryException ignored) {
            }
            // Hardware decoders sort first, because false orders before true for !isHardware, then
            // by name ignoring case; the position in this order becomes each descriptor's rank.
            // For example, a hardware "OMX.vendor.avc" gets rank 0 ahead of a software
            // "c2.android.avc.decoder" at rank 1.
            decoders.sort(Comparator.comparing(
                            (MediaCodecInfo info) -> !isHardware(info))
                    .thenComparing(info -> info.name, String.CASE_INSENSITIVE_ORDER));

            JSONArray json = new JSONArray();
            for (int index = 0; index < decoders.size(); index++) {
                json.put(descriptorFor(decoders.get(index), index));
            }
            cachedAvcInfos = Collections.unmodifiableList(decoders);
            cachedAvcJson = json.toString();
            cacheTimestampMs = now;
        }
    }

    /**
     * A null info gives an empty object; a put failure is swallowed and leaves only the keys
     * written so far.
     */
    private static JSONObject descriptorFor(MediaCodecInfo info, int rank) {
        JSONObject descriptor = new JSONObject();
        if (info == null) {
            return descriptor;
        }
        boolean hardware = isHardware(info);
        boolean software = isSoftware(info);
        try {
            descriptor.put("id", "android:" + info.name);
            descriptor.put("displayName", displayName(info.name, hardware, software));
            descriptor.put("elementName", info.name);
            descriptor.put("pluginName", "AndroidX Media3");
            descriptor.put("androidCodecName", info.name);
            descriptor.put("backend", backendFor(info.name));
            descriptor.put("rank", rank);
            descriptor.put("isHardware", hardware);
            descriptor.put("isSoftware", software);
            descriptor.put("isSecure", info.secure);
            descriptor.put("isAvailable", true);
            descriptor.put("sinkCaps", "video/avc");
            descriptor.put("sourceCaps", "Android Surface");
        } catch (Exception ignored) {
        }
        return descriptor;
    }

    /**
     * Hardware requires Media3's hardware-accelerated flag and no software-only flag; software is
     * the software-only flag or a software-looking name.
     */
    private static boolean isHardware(MediaCodecInfo info) {
        return info != null && info.hardwareAccelerated && !info.softwareOnly;
    }

    private static boolean isSoftware(MediaCodecInfo info) {
        return info != null && (info.softwareOnly || looksSoftware(info.name));
    }

    /**
     * Lower-cases the name and checks it against a fixed set of prefixes and substrings.
     */
    private static boolean looksSoftware(String codecName) {
        String name = codecName == null ? "" : codecName.toLowerCase(Locale.ROOT);
        return name.startsWith("omx.google.")
                || name.startsWith("c2.android.")
                || name.startsWith("c2.google.")
                || name.contains(".sw.")
                || name.contains("software");
    }

    /**
     * Picks the backend by prefix, ignoring case: "OMX.x" gives "OMX", "c2.x" gives "Codec2", and
     * any other name gives "MediaCodec".
     */
    private static String backendFor(String codecName) {
        String name = codecName == null ? "" : codecName.toLowerCase(Locale.ROOT);
        if (name.startsWith("omx.")) {
            return "OMX";
        }
        if (name.startsWith("c2.")) {
            return "Codec2";
        }
        return "MediaCodec";
    }

    /**
     * Known name prefixes take precedence over the flags. Otherwise the hardware flag wins, then
     * the software flag, then the raw name; for example, a hardware "c2.vendor.avc.decoder"
     * becomes "Android H.264 Hardwaredecoder".
     */
    private static String displayName(String codecName, boolean hardware,
                                      boolean software) {
        String codec = codecName == null ? "" : codecName.toLowerCase(Locale.ROOT);
        if (codec.startsWith("omx.google.")) {
            return "Google H.264 Softwaredecoder";
        }
        if (codec.startsWith("c2.android.")) {
            return "Android Codec2 H.264 Softwaredecoder";
        }
        if (codec.startsWith("c2.google.")) {
            return "Google Codec2 H.264 Softwaredecoder";
        }
        if (codec.startsWith("omx.amlogic.")) {
            return "Amlogic H.264 Hardwaredecoder";
        }
        if (hardware) {
            return "Android H.264 Hardwaredecoder";
        }
        if (software) {
            return "Android H.264 Softwaredecoder";
        }
        return codecName == null || codecName.isEmpty()
                ? "Android H.264 Decoder" : codecName;
    }

    /**
     * Trims, then strips one leading "android:", so " android:OMX.x " gives "OMX.x".
     */
    private static String codecNameFromId(String id) {
        String value = id == null ? "" : id.trim();
        return value.startsWith("android:") ? value.substring("android:".length()) : value;
    }

    public static boolean isKnownMode(int value) {
        return value == MODE_AUTOMATIC || value == MODE_HARDWARE
                || value == MODE_SOFTWARE || value == MODE_EXPLICIT;
    }
}
