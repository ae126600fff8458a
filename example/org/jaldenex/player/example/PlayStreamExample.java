/*
 * Drives one hand-run playback under Robolectric. Each printed second is made of 100 steps, and
 * each step moves the main looper's clock 10 ms and also sleeps 10 ms of real time. Posted
 * callbacks and the player's own threads therefore both move forward. Stop and release come last,
 * and a final idle lets the work they queue run before the method returns.
 */
package org.jaldenex.player.example;

import android.os.Looper;

import org.jaldenex.player.JaldenexExoSurfacePlayer;
import org.jaldenex.player.stubs.TvBoxCodecs;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Qt side's part under Robolectric: starts QtActivity, installs the TV box's codecs,
 * plays the URL given as -Dstream.url and prints the player's state once a second.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayStreamExample {
    @Test
    public void play() throws Exception {
        // An unset property gives an empty URL, which is passed as it is; the printed start result
        // shows whether the player accepted it.
        String url = System.getProperty("stream.url", "");
        QtActivity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        TvBoxCodecs.install();
        JaldenexExoSurfacePlayer player = new JaldenexExoSurfacePlayer(activity);
        System.out.println("start(" + url + ") = "
                + player.start(url, "Beispiel", 3000, false, "", "", "", false));
        for (int second = 1; second <= 5; second++) {
            // 100 steps of 10 ms make the one second between two status lines.
            for (int step = 0; step < 100; step++) {
                shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            System.out.println(second + "s: loading=" + player.isLoading()
                    + " playing=" + player.isPlaying()
                    + " time=" + player.getTime() + " length=" + player.getLength()
                    + " video=" + player.getVideoWidth() + "x" + player.getVideoHeight()
                    + " bitrate=" + player.getVideoBitrate()
                    + " audio=" + player.getAudioTracksJson()
                    + " error=" + player.getErrorString());
        }
        player.stop();
        player.release();
        // Runs what stop and release posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
