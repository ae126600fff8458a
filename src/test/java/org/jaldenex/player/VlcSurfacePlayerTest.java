/*
 * Tests JaldenexVlcSurfacePlayer on a Robolectric QtActivity against TestHost.Server, which gives
 * it held streams, streams that end, and error statuses. Results are read from the player's own
 * queries and from fields that the libVLC classes expose here: MediaPlayer.lastCreated, Media
 * options, Vout size and attachment, and released flags. Each test gets a new activity, player and
 * server, and releasePlayer() runs before the server rule closes.
 */
package org.jaldenex.player;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.util.List;

import static org.jaldenex.player.TestHost.idle;
import static org.jaldenex.player.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VlcSurfacePlayerTest {
    private final QtActivity activity = TestHost.activity();
    private final JaldenexVlcSurfacePlayer player = new JaldenexVlcSurfacePlayer(activity);
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @After
    public void releasePlayer() {
        player.release();
        idle(10);
    }

    @Test
    public void playsAServedStreamThroughLibVlcWithItsCachingAndUserAgent() {
        // A /hold/ URL keeps the body open, so playback does not reach the end of the stream while
        // the test runs.
        assertTrue(player.start(server.url("/hold/clip.mp4"), 3000, false));
        assertTrue(player.isLoading());
        waitFor("playing", () -> player.isPlaying() && player.hasStartedOutput());
        assertFalse(player.isLoading());
        MediaPlayer engine = MediaPlayer.lastCreated;
        Media media = (Media) engine.getMedia();
        // A single caching value sets both network and live caching.
        assertTrue(media.options.containsAll(List.of(":network-caching=3000", ":live-caching=3000")));
        String userAgent = JaldenexUserAgent.value(activity);
        assertEquals(userAgent, media.option("http-user-agent"));
        // The same User-Agent reaching the server shows that the media option is used for the HTTP
        // request.
        assertEquals(userAgent, server.requests.get(0).getFirst("User-Agent"));
        MediaPlayer.Vout vout = (MediaPlayer.Vout) engine.getVLCVout();
        assertTrue(vout.attached);
        assertTrue(vout.width > 0 && vout.height > 0);
        waitFor("bitrate estimate", () -> {
            player.seekTo(0);
            return player.isVideoBitrateEstimated();
        });

        player.pause();
        waitFor("paused", () -> !player.isPlaying());
        player.play();
        waitFor("resumed", player::isPlaying);
        player.stop();
        idle(10);
        assertFalse(player.isPlaying());
        assertFalse(player.hasStartedOutput());
        assertEquals("", player.getErrorString());
        // stop() releases the engine and detaches the video output.
        assertTrue(engine.released);
        assertFalse(vout.attached);

        // Read before release(), so the released flag can still be checked afterwards.
        LibVLC libVLC = (LibVLC) TestHost.field(player, "libVLC");
        player.release();
        idle(10);
        assertTrue(libVLC.released);
        assertFalse(player.isAvailable());
        // After release() the player refuses new streams.
        assertFalse(player.start(server.url("/hold/clip.mp4"), 3000, false));
    }

    @Test
    public void cachingErrorsLiveEndAndTracksFollowTheRules() {
        player.start(server.url("/hold/clip.mp4"), 0, false);
        waitFor("playing", player::isPlaying);
        // A caching value of 0 adds no network-caching option at all.
        assertNull(((Media) MediaPlayer.lastCreated.getMedia()).option("network-caching"));
        player.start(server.url("/hold/clip.mp4"), 90_000, false);
        waitFor("playing", player::isPlaying);
        // 90 000 ms is passed, but 60000 reaches libVLC.
        assertEquals("60000", ((Media) MediaPlayer.lastCreated.getMedia()).option("live-caching"));

        MediaPlayer engine = MediaPlayer.lastCreated;
        engine.audioTracks = new MediaPlayer.TrackDescription[] {
                new MediaPlayer.TrackDescription(-1, "Aus"),
                new MediaPlayer.TrackDescription(3, "Deutsch"),
                new MediaPlayer.TrackDescription(7, "English")};
        engine.audioTrack = 3;
        engine.spuTrack = 5;
        player.play();
        waitFor("tracks", () -> player.getAudioTracksJson().contains("English"));
        // The track with id -1 is left out of the list, and "selected" comes from the engine's
        // current track, 3.
        assertEquals("[{\"label\":\"Deutsch\",\"language\":\"\",\"id\":3,\"selected\":true},"
                        + "{\"label\":\"English\",\"language\":\"\",\"id\":7,\"selected\":false}]",
                player.getAudioTracksJson());
        // The argument is an index into that list, so index 1 selects id 7. The asserts below
        // check this.
        assertTrue(player.setActiveAudioTrack(1));
        assertTrue(player.setActiveSubtitleTrack(-1));
        idle(10);
        assertEquals(7, engine.audioTrack);
        assertEquals(-1, engine.spuTrack);

        player.start(server.url("/status/503"), 3000, false);
        waitFor("error", () -> !player.getErrorString().isEmpty());
        // The server answers 503 with no body, and the player reports its fixed error text.
        assertEquals("libVLC konnte den Stream nicht wiedergeben.", player.getErrorString());
        assertFalse(player.isPlaying());

        // Without /hold/ the body ends. With the third argument true, that end is reported as a
        // live-stream end rather than an error.
        player.start(server.url("/clip.mp4"), 3000, true);
        waitFor("live end", () -> "ZAPPEN_LIVE_STREAM_ENDED".equals(player.getErrorString()));
        assertFalse(player.isPlaying());
        MediaPlayer ended = MediaPlayer.lastCreated;
        player.play();
        // play() after a live end builds a new engine instead of resuming the ended one.
        waitFor("restart", () -> MediaPlayer.lastCreated != ended && player.isPlaying());
    }
}
