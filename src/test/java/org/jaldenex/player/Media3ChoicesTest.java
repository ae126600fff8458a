/*
 * Covers the player's choice APIs, with TvBoxCodecs installed and clips served by a local
 * TestHost.Server. The choices tested are video decoders, audio outputs, audio and subtitle
 * tracks, and display modes matched to a stream's frame rate. Lists and states come back as JSON
 * strings, which are read with org.json. After each test the player is released and the main
 * looper idled, so release work runs before the next test.
 */
package org.jaldenex.player;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import org.jaldenex.player.stubs.TvBoxCodecs;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.jaldenex.player.TestHost.idle;
import static org.jaldenex.player.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Media3ChoicesTest {
    private final QtActivity activity = TestHost.activity();
    /**
     * JUnit makes a new instance for each test, so each test gets its own player; it is built
     * before installCodecs runs, and decoders are read only after refreshVideoDecoders.
     */
    private final JaldenexExoSurfacePlayer player = new JaldenexExoSurfacePlayer(activity);
    @Rule
    public final TestHost.Server server = new TestHost.Server();

    @Before
    public void installCodecs() {
        TvBoxCodecs.install();
    }

    @After
    public void releasePlayer() {
        player.release();
        idle(10);
    }

    @Test
    public void decodersAreListedChosenAndSwitchedWhilePlaying() throws Exception {
        player.refreshVideoDecoders();
        // The idle lets work posted by the refresh finish before the list is read.
        idle(10);
        JSONArray decoders = new JSONArray(player.getAvailableVideoDecodersJson());
        // The hardware AVC decoder is listed first with rank 0, and the software one second with
        // rank 1.
        assertEquals(2, decoders.length());
        assertDecoder(decoders.getJSONObject(0), TvBoxCodecs.HARDWARE_AVC, true);
        assertEquals(0, decoders.getJSONObject(0).getInt("rank"));
        assertDecoder(decoders.getJSONObject(1), TvBoxCodecs.SOFTWARE_AVC, false);
        assertEquals(1, decoders.getJSONObject(1).getInt("rank"));

        // Mode 7 and mode 3 with a blank id are refused, while mode 1 without an id is accepted
        // and plays on the rank-0 hardware decoder.
        assertFalse(player.setDecoderSelection(7, null));
        assertFalse(player.setDecoderSelection(3, " "));
        assertTrue(player.setDecoderSelection(1, null));
        player.start(server.url("/hold/clip.mp4"), null, 3000, false, "", "", "", false);
        waitFor("first frame", player::hasStartedOutput);
        assertDecoder(new JSONObject(player.getActiveVideoDecoderJson()), TvBoxCodecs.HARDWARE_AVC, true);

        // A live switch names its decoder by the same "android:" id the list shows; the state
        // reaches "completed" and the software decoder becomes active.
        assertTrue(player.switchDecoderSelection(3, "android:" + TvBoxCodecs.SOFTWARE_AVC));
        waitFor("software switch", () -> "completed".equals(player.getDecoderSwitchState()));
        assertDecoder(new JSONObject(player.getActiveVideoDecoderJson()), TvBoxCodecs.SOFTWARE_AVC, false);

        player.pause();
        // A codec name absent from the installed stubs is accepted at first. Once the looper is
        // moved 13 seconds on, the switch state is "failed" and the error begins with the
        // requested id.
        assertTrue(player.switchDecoderSelection(3, "android:OMX.missing.avc.decoder"));
        idle(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        assertEquals("failed", player.getDecoderSwitchState());
        assertTrue(player.getDecoderSwitchError(),
                player.getDecoderSwitchError().startsWith("android:OMX.missing.avc.decoder"));
    }

    @Test
    public void audioOutputsAreListedAndChosen() throws Exception {
        AudioDeviceInfo hdmi = AudioDeviceInfoBuilder.newBuilder()
                .setType(AudioDeviceInfo.TYPE_HDMI).build();
        // The builder leaves the port without a role; the TV box reports its outputs as sinks.
        ReflectionHelpers.setField(hdmi.getPort(), "mRole", AudioPort.ROLE_SINK);
        // The shadow AudioManager now reports this HDMI device as the only output.
        shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE))
                .setOutputDevices(List.of(hdmi));
        JSONArray outputs = new JSONArray(player.getAudioOutputsJson());
        assertEquals(1, outputs.length());
        JSONObject output = outputs.getJSONObject(0);
        // The output id is the device id written as a string.
        assertEquals(String.valueOf(hdmi.getId()), output.getString("id"));
        assertEquals(AudioDeviceInfo.TYPE_HDMI, output.getInt("type"));
        assertTrue(output.has("label"));

        // Choosing the listed device stores its id after an idle. An id that is not listed (listed
        // id plus 99) is refused. -1 is accepted and stored as -1.
        assertTrue(player.setAudioOutputDevice(hdmi.getId()));
        idle(10);
        assertEquals(hdmi.getId(), TestHost.field(player, "preferredAudioDeviceId"));
        assertFalse(player.setAudioOutputDevice(hdmi.getId() + 99));
        assertTrue(player.setAudioOutputDevice(-1));
        idle(10);
        assertEquals(-1, TestHost.field(player, "preferredAudioDeviceId"));
    }

    @Test
    public void audioAndSubtitleTracksAreListedAndChosen() throws Exception {
        // Nothing has started, so there is no track at index 1 to select.
        assertFalse(player.setActiveAudioTrack(1));
        player.start(server.url("/hold/clip.mp4"), null, 3000, false, "", "", "", false);
        // Waiting for the German track means the clip's whole track list is known.
        waitFor("tracks", () -> player.getAudioTracksJson().contains("de"));
        JSONArray audio = new JSONArray(player.getAudioTracksJson());
        // The served clip has two audio tracks, English first and selected, and one subtitle
        // track.
        assertEquals(2, audio.length());
        assertEquals("en", audio.getJSONObject(0).getString("language"));
        assertTrue(audio.getJSONObject(0).getBoolean("selected"));
        assertEquals("de", audio.getJSONObject(1).getString("language"));
        assertEquals(1, new JSONArray(player.getSubtitleTracksJson()).length());

        player.pause();
        // Selections apply asynchronously, hence the waitFor that follows.
        assertTrue(player.setActiveAudioTrack(1));
        assertTrue(player.setActiveSubtitleTrack(0));
        waitFor("deu and subtitles", () -> selected(player.getAudioTracksJson(), 1)
                && selected(player.getSubtitleTracksJson(), 0));
        assertFalse(selected(player.getAudioTracksJson(), 0));
        // Index -1 turns subtitles off.
        assertTrue(player.setActiveSubtitleTrack(-1));
        waitFor("subtitles off", () -> !selected(player.getSubtitleTracksJson(), 0));

        player.stop();
        idle(10);
        // Once stopped, index 0 is refused for both audio and subtitles.
        assertFalse(player.setActiveAudioTrack(0));
        assertFalse(player.setActiveSubtitleTrack(0));
    }

    @Test
    public void frameMatchingPrefersTheDisplayModeOfTheStreamsCadence() {
        // Offers two modes at the current size, id 7 at 60 Hz and id 8 at 50 Hz; the player is
        // expected to pick id 8.
        Display.Mode current = activity.getWindowManager().getDefaultDisplay().getMode();
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                mode(7, current, 60f), mode(8, current, 50f));
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        player.setFrameMatchingEnabled(true);
        player.start(server.url("/hold/clip.mp4"), null, 3000, false, "", "", "", false);
        waitFor("50 Hz mode", () -> window.preferredDisplayModeId == 8);
        // Matching sets only the mode id and leaves preferredRefreshRate at 0.
        assertEquals(0f, window.preferredRefreshRate, 0f);

        player.setFrameMatchingEnabled(false);
        idle(10);
        // Disabling matching clears the preferred mode back to 0.
        assertEquals(0, window.preferredDisplayModeId);
        // Rates of 9.9, 120.5 and NaN passed straight to apply, with a null second argument, leave
        // both window fields at 0.
        for (float ignored : new float[] {9.9f, 120.5f, Float.NaN}) {
            VideoFrameRateHelper.apply(activity, null, ignored, true);
            idle(10);
            assertEquals(0, window.preferredDisplayModeId);
            assertEquals(0f, window.preferredRefreshRate, 0f);
        }
    }

    /**
     * Copies the current mode's physical size, so the candidates differ only in refresh rate.
     */
    private static Display.Mode mode(int id, Display.Mode size, float refreshRate) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id)
                .setWidth(size.getPhysicalWidth()).setHeight(size.getPhysicalHeight())
                .setRefreshRate(refreshRate).build();
    }

    /**
     * Ids are the codec name behind "android:", and isSoftware is expected to be the opposite of
     * isHardware.
     */
    private static void assertDecoder(JSONObject decoder, String name, boolean hardware)
            throws Exception {
        assertEquals("android:" + name, decoder.getString("id"));
        assertEquals(hardware, decoder.getBoolean("isHardware"));
        assertEquals(!hardware, decoder.getBoolean("isSoftware"));
    }

    /**
     * A parse error or a missing index counts as not selected, so waitFor keeps polling instead of
     * throwing.
     */
    private static boolean selected(String tracks, int index) {
        try {
            return new JSONArray(tracks).getJSONObject(index).getBoolean("selected");
        } catch (Exception error) {
            return false;
        }
    }
}
