/*
 * Builds the DataSource.Factory of JaldenexPlaybackRequestHeaders and fetches through it from two
 * local servers on different ports. Requests to the stream URL's origin carry the client id in
 * lower case, the generation and the app user agent. A second origin gets neither private header.
 * An invalid id, or a generation with a leading zero, drops both headers. fetch opens a data
 * source, reads 16 bytes and closes it, then returns the headers of the server's newest request.
 */
package org.jaldenex.player;

import android.content.Context;
import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import com.sun.net.httpserver.Headers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.jaldenex.player.JaldenexPlaybackRequestHeaders.CLIENT_ID_HEADER;
import static org.jaldenex.player.JaldenexPlaybackRequestHeaders.ZAP_GENERATION_HEADER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRequestHeadersTest {
    private static final String CLIENT_ID = "0123ABCD-0000-4000-8000-00000000ABCD";

    @Test
    public void privateHeadersGoOnlyToTheStreamOriginWithTheAppUserAgent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (TestHost.Server stream = new TestHost.Server();
             TestHost.Server other = new TestHost.Server()) {
            DataSource.Factory factory = JaldenexPlaybackRequestHeaders.dataSourceFactory(
                    context, stream.url("/live/clip.mp4"), CLIENT_ID, "42");

            Headers same = fetch(factory, stream, "/segment/tone.wav");
            assertEquals(CLIENT_ID.toLowerCase(), same.getFirst(CLIENT_ID_HEADER));
            assertEquals("42", same.getFirst(ZAP_GENERATION_HEADER));
            // The expected text reflects the version name and Android release that the Robolectric
            // environment reports.
            assertEquals("Zappen/1.0.0 (Android 15)", same.getFirst("User-Agent"));

            Headers foreign = fetch(factory, other, "/tone.wav");
            assertNull(foreign.getFirst(CLIENT_ID_HEADER));
            assertNull(foreign.getFirst(ZAP_GENERATION_HEADER));

            // One bad value drops both headers, not only the bad one.
            for (String[] invalid : new String[][] {{"not-an-id", "42"}, {CLIENT_ID, "042"}}) {
                Headers refused = fetch(JaldenexPlaybackRequestHeaders.dataSourceFactory(
                        context, stream.url("/clip.mp4"), invalid[0], invalid[1]), stream, "/clip.mp4");
                assertNull(refused.getFirst(CLIENT_ID_HEADER));
                assertNull(refused.getFirst(ZAP_GENERATION_HEADER));
            }
        }
    }

    private static Headers fetch(DataSource.Factory factory, TestHost.Server server, String path)
            throws Exception {
        DataSource source = factory.createDataSource();
        source.open(new DataSpec(Uri.parse(server.url(path))));
        source.read(new byte[16], 0, 16);
        source.close();
        // Each fetch makes one request, so the newest record belongs to this fetch.
        return server.requests.get(server.requests.size() - 1);
    }
}
