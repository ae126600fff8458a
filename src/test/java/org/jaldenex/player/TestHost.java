/*
 * Helpers that let the Robolectric tests wait on real background work. idle() steps the paused
 * main looper in 10 ms slices and sleeps each slice in real time, so posted tasks and worker or
 * server threads both move forward. waitFor() polls a condition through idle() until a fixed bound
 * runs out. Server answers plain HTTP from classpath resources under /media, and a CountDownLatch
 * ties the lifetime of held responses to close().
 */
package org.jaldenex.player;

import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.qtproject.qt.android.bindings.QtActivity;
import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test host: the Qt activity, a loopback HTTP server and a bounded wait. */
final class TestHost {
    private TestHost() {
    }

    static QtActivity activity() {
        // setup() takes the activity through create, start, resume and visible, so the player gets
        // a fully started activity.
        return Robolectric.buildActivity(QtActivity.class).setup().get();
    }

    /** Runs the main looper for about ms of clock time, in step with real time. */
    static void idle(long ms) {
        // The loop rounds ms up to whole 10 ms steps: idle(15) runs two steps, about 20 ms, and
        // idle(0) runs none.
        for (long passed = 0; passed < ms; passed += 10) {
            // idleFor advances the looper clock and runs the tasks due by then, and the sleep
            // below gives other threads the same time in real terms.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                // An interrupt fails the test at once instead of letting the wait end early.
                throw new AssertionError(error);
            }
        }
    }

    /** A private field's value: state that the code keeps for later and shows nowhere else. */
    static Object field(Object owner, String name) {
        try {
            // getDeclaredField only searches the runtime class itself, so a field declared in a
            // superclass ends in NoSuchFieldException and then an AssertionError.
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before each step, so a true condition returns without idling.
        // Otherwise up to 1500 steps of idle(10) give about 15 s of looper and real time.
        for (int step = 0; step < 1500 && !condition.getAsBoolean(); step++) {
            idle(10);
        }
        // The final check also passes a condition that turned true during the last step.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /**
     * Serves test resources by path, with byte ranges. /status/N answers N with Retry-After 30;
     * /hold/... sends the resource and keeps the body open until the server closes. Keeps every
     * request's headers. As a rule, it closes after the test.
     */
    static final class Server extends ExternalResource implements AutoCloseable {
        /**
         * Handler threads add to this list while the test thread reads it, which is why it is
         * copy-on-write. Entries follow arrival order, so get(0) is the first request.
         */
        final List<Headers> requests = new CopyOnWriteArrayList<>();
        private final HttpServer http;
        /**
         * Released only by close(), which ends every held /hold/ response.
         */
        private final CountDownLatch closed = new CountDownLatch(1);

        Server() {
            try {
                // Port 0 lets the system choose a free port, and a backlog of 0 means the system
                // default.
                http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
            // A cached pool gives each exchange its own thread, so a held response waiting up to
            // 60 s does not block later requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", this::handle);
            http.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + http.getAddress().getPort() + path;
        }

        private void handle(HttpExchange exchange) throws IOException {
            requests.add(exchange.getRequestHeaders());
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/status/")) {
                exchange.getResponseHeaders().add("Retry-After", "30");
                // substring(8) drops "/status/", so /status/503 answers 503. Length -1 sends no
                // body.
                exchange.sendResponseHeaders(Integer.parseInt(path.substring(8)), -1);
                exchange.close();
                return;
            }
            boolean hold = path.startsWith("/hold/");
            byte[] body;
            // Only the last path segment picks the resource, so /hold/clip.mp4 and /clip.mp4 both
            // read /media/clip.mp4.
            try (InputStream in = TestHost.class.getResourceAsStream(
                    "/media/" + path.substring(path.lastIndexOf('/') + 1))) {
                body = in.readAllBytes();
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only the start of the range is used. For a 1000-byte body and "bytes=100-199", start
            // is 100, Content-Range is "bytes 100-999/1000", and 900 bytes follow with status 206.
            int start = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            if (range != null) {
                exchange.getResponseHeaders().add("Content-Range",
                        "bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            }
            // For held responses a length of 0 selects chunked encoding, so the client cannot
            // detect the end from a length and waits for more data.
            exchange.sendResponseHeaders(range == null ? 200 : 206, hold ? 0 : body.length - start);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, start, body.length - start);
                out.flush();
                if (hold) {
                    // Keeps the response open until close() counts the latch down, or for at most
                    // 60 s.
                    closed.await(60, TimeUnit.SECONDS);
                }
            } catch (InterruptedException | IOException ignored) {
            }
        }

        @Override
        protected void after() {
            // As a JUnit rule, the server closes after each test even when that test fails.
            close();
        }

        @Override
        public void close() {
            // The latch is released before stop(0), so held handlers can finish their writes
            // instead of waiting out their 60 s.
            closed.countDown();
            http.stop(0);
        }
    }
}
