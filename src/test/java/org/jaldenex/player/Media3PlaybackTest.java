/*
 * Plays clips from a local TestHost.Server through JaldenexExoSurfacePlayer and
 * JaldenexPreviewPlayer, with TvBoxCodecs installed before each test. The cases are a VOD life
 * cycle, audio-only, live-end and HTTP-error reporting, the media type chosen from URL and hint,
 * and the preview's placement and handover. Asynchronous state is polled through the players'
 * getters with waitFor, and idle moves the main looper on for fixed times.
 */
package org.jaldenex.player;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import org.jaldenex.player.stubs.TvBoxCodecs;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;

import static org.jaldenex.player.TestHost.idle;
import static org.jaldenex.player.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Media3PlaybackTest {
    private final QtActivity activity = TestHost.activity();
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Before
    public void installCodecs() {
        TvBoxCodecs.install();
    }

    @Test
    public void playsAVodStreamThroughPauseSeekEndReplayStopAndRelease() {
        JaldenexExoSurfacePlayer player = new JaldenexExoSurfacePlayer(activity);
        String url = server.url("/clip.mp4");
        // start returns at once and reports loading before any output exists.
        assertTrue(player.start(url, "Film", 3000, false, "", "", "", false));
        assertTrue(player.isLoading());
        waitFor("first frame", () -> player.hasStartedOutput() && player.isPlaying());
        waitFor("length", () -> player.getLength() > 0);
        // The served clip lasts about 2000 ms; 50 ms of tolerance is allowed.
        assertEquals(2000, player.getLength(), 50);
        assertEquals(64, player.getVideoWidth());
        assertEquals(64, player.getVideoHeight());
        assertTrue(player.getVideoBitrate() > 0);
        assertFalse(player.isLoading());
        waitFor("time", () -> player.getTime() > 0);

        player.pause();
        waitFor("pause", () -> !player.isPlaying());
        // Two idles of 300 ms with the same time show that pause froze the position.
        idle(300);
        long paused = player.getTime();
        idle(300);
        assertEquals(paused, player.getTime());
        player.play();
        // Seeking to 1200 ms right after play; the wait holds until playback runs at or past that
        // point.
        player.seekTo(1200);
        waitFor("seek", () -> player.isPlaying() && player.getTime() >= 1200);
        // At the end playback stops, the length reads 0 and no error is set.
        waitFor("end", () -> !player.isPlaying() && player.getLength() == 0);
        assertEquals("", player.getErrorString());

        player.play();
        // play after the end starts the clip again, so its length is known once more.
        waitFor("replay", () -> player.isPlaying() && player.getLength() > 0);
        player.stop();
        idle(50);
        // After stop every getter is back at its reset value. The play that follows starts
        // nothing, even after 200 ms.
        assertReset(player);
        player.play();
        idle(200);
        assertReset(player);

        player.release();
        idle(10);
        // After release the player is unavailable and refuses start.
        assertFalse(player.isAvailable());
        assertFalse(player.start(url, "Film", 3000, false, "", "", "", false));
    }

    @Test
    public void audioOnlyLiveEndAndHttpErrorsEachReportTheirState() {
        JaldenexExoSurfacePlayer player = new JaldenexExoSurfacePlayer(activity);
        player.start(server.url("/tone.wav"), null, 0, false, "", "", "", false);
        waitFor("audio output", player::hasStartedOutput);
        // The WAV has no video, so output starts while the width stays 0.
        assertEquals(0, player.getVideoWidth());

        // With the final flag true, the clip ending is reported as ZAPPEN_LIVE_STREAM_ENDED and
        // playback stops.
        player.start(server.url("/clip.mp4"), null, 3000, false, "", "", "", true);
        waitFor("live end", () -> "ZAPPEN_LIVE_STREAM_ENDED".equals(player.getErrorString()));
        assertFalse(player.isPlaying());

        player.start(server.url("/status/503"), null, 3000, false, "", "", "", true);
        // The error is cleared by start and filled in asynchronously.
        assertEquals("", player.getErrorString());
        waitFor("HTTP error", () -> !player.getErrorString().isEmpty());
        // The message names the error code, the HTTP status and the Retry-After value the server
        // sent.
        assertEquals("Media3 ExoPlayer (ERROR_CODE_IO_BAD_HTTP_STATUS, HTTP 503, Retry-After 30).",
                player.getErrorString());
        assertFalse(player.isLoading());
        assertFalse(player.isPlaying());

        // Null and blank URLs are refused.
        assertFalse(player.start(null, null, 0, false, "", "", "", false));
        assertFalse(player.start("  ", null, 0, false, "", "", "", false));
        player.release();
        idle(10);
    }

    @Test
    public void urlPathsAndContainerHintsPickTheMediaSource() {
        // Each row holds a URL, a container hint and the expected MIME type. The URL wins over a
        // conflicting hint, as the .m3u8 path and format=hls show. The hint is trimmed and
        // case-insensitive, so " .DASH " means MPD. "output=ts" in the query means MPEG-TS. An
        // .mp4 path with the hint "mp4;x" leaves the type unset.
        String[][] cases = {
                {"http://tv/live/index.m3u8?token=1", "", MimeTypes.APPLICATION_M3U8},
                {"http://tv/play?format=hls", "mpd", MimeTypes.APPLICATION_M3U8},
                {"http://tv/manifest.mpd", "", MimeTypes.APPLICATION_MPD},
                {"http://tv/channel", " .DASH ", MimeTypes.APPLICATION_MPD},
                {"http://tv/Sender.isml", "", MimeTypes.APPLICATION_SS},
                {"http://tv/channel", "ss", MimeTypes.APPLICATION_SS},
                {"http://tv/stream.ts", "", MimeTypes.VIDEO_MP2T},
                {"http://tv/live?output=ts", "", MimeTypes.VIDEO_MP2T},
                {"http://tv/channel", "mpegts", MimeTypes.VIDEO_MP2T},
                {"http://tv/movie.mp4", "mp4;x", null},
        };
        for (String[] given : cases) {
            assertEquals(given[0] + " " + given[1], given[2], JaldenexExoSurfacePlayer
                    .createMediaItem(given[0], MediaMetadata.EMPTY, given[1])
                    .localConfiguration.mimeType);
        }
    }

    @Test
    public void guidePreviewPlaysSilentlyInItsRectangleAndHandsOverToFullScreen() {
        JaldenexPreviewPlayer preview = new JaldenexPreviewPlayer(activity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        String url = server.url("/clip.mp4");
        // The rectangle is given as fractions of the content view: left 0.5, top 0.25, width 0.25,
        // height 0.5. On a content view 1000 pixels wide, that is a left margin of 500 and a width
        // of 250.
        assertTrue(preview.start(url, null, 0.5f, 0.25f, 0.25f, 0.5f, 1f, "", ""));
        assertTrue(preview.isLoading());
        idle(20);
        SurfaceView surface = previewSurface(content);
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) surface.getLayoutParams();
        assertEquals(Math.round(0.5f * content.getWidth()), place.leftMargin);
        assertEquals(Math.round(0.25f * content.getHeight()), place.topMargin);
        assertEquals(Math.round(0.25f * content.getWidth()), place.width);
        assertEquals(Math.round(0.5f * content.getHeight()), place.height);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // Reaches the ExoPlayer through the private fields media3 and player to check volume 0 and
        // that audio and text tracks are disabled.
        ExoPlayer player = (ExoPlayer) TestHost.field(
                TestHost.field(preview, "media3"), "player");
        assertEquals(0f, player.getVolume(), 0f);
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes
                .containsAll(java.util.List.of(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT)));
        assertTrue(preview.isLoading());
        waitFor("preview frame", () -> !preview.isLoading());

        preview.stop();
        idle(10);
        // stop hides the surface with GONE but keeps it attached.
        assertEquals(View.GONE, surface.getVisibility());
        preview.prepareForFullScreen();
        idle(10);
        // prepareForFullScreen detaches the surface, so the next start adds a new SurfaceView.
        assertNull(surface.getParent());
        preview.start(url, null, 0f, 0f, 1f, 1f, 0f, "", "");
        idle(10);
        assertNotSame(surface, previewSurface(content));

        preview.release();
        idle(10);
        assertFalse(preview.isAvailable());
        assertFalse(preview.start(url, null, 0f, 0f, 1f, 1f, 0f, "", ""));
        // After release, start is refused and no SurfaceView is left in the content view.
        assertNull(previewSurface(content));
    }

    /**
     * First SurfaceView child of the content view, or null.
     */
    private static SurfaceView previewSurface(ViewGroup content) {
        for (int index = 0; index < content.getChildCount(); index++) {
            if (content.getChildAt(index) instanceof SurfaceView) {
                return (SurfaceView) content.getChildAt(index);
            }
        }
        return null;
    }

    private static void assertReset(JaldenexExoSurfacePlayer player) {
        assertFalse(player.isPlaying());
        assertFalse(player.isLoading());
        assertFalse(player.hasStartedOutput());
        assertEquals(0, player.getTime());
        assertEquals(0, player.getLength());
        assertEquals(0, player.getVideoWidth());
        assertEquals(0, player.getVideoBitrate());
        assertEquals("[]", player.getAudioTracksJson());
        assertEquals("", player.getErrorString());
    }
}
