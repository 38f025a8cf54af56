/*
 * Tests StreamServer over a real loopback socket on Wire.PORT, speaking the Wire packet format the
 * way a viewer does. Before each test the server starts with join code 123456 and is given a
 * config and one key frame on the "main" stream, so a viewer that joins later must be sent both.
 * After each test the server is closed. One test checks that a wrong code or a missing version
 * earns an ERROR and a closed socket. The other walks a good join through WELCOME, CONFIG, video,
 * a clock-sync PING and key-frame feedback.
 */
package com.evvevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules live casting rests on: the join code, and the HELLO/WELCOME/CONFIG/VIDEO exchange. */
@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {
    /**
     * The exact bytes each viewer must get back as its CONFIG payload, compared byte for byte.
     */
    private static final byte[] CONFIG = "{\"width\":320,\"height\":240,\"csd0\":\"AAAAAWdC\",\"csd1\":\"AAAAAWjO\"}"
            .getBytes(StandardCharsets.UTF_8);
    /**
     * Set from the server's listener callbacks: key-frame requests counted, and the last client
     * count reported.
     */
    private final AtomicInteger keyRequests = new AtomicInteger(), clients = new AtomicInteger();
    private StreamServer server;

    @Before public void start() throws Exception {
        server = new StreamServer("123456", "smart", new StreamServer.Listener() {
            @Override public void onClients(int count, int bitrateKbps) { clients.set(count); }
            @Override public void onKeyFrameNeeded() { keyRequests.incrementAndGet(); }
            @Override public void onError(String message) {}
            @Override public void onPressure(double effectiveDepth) {}
            @Override public void onMediaConstraint(long ceilingKbps, int durationMs) {}
            @Override public void onMinimumCadence(int minimumMs) {}
            @Override public void onTransportStats(String transport, long sentBytes, long dropped,
                    int fec, int lost, int bitrateKbps, int peers) {}
        }, "127.0.0.1");
        server.start();
        server.onConfig("main", CONFIG);
        // 0x65 after the start code is an IDR NAL (type 5), sent as a key frame at 1000 µs.
        server.onVideo("main", new byte[] {0, 0, 0, 1, 0x65, 1, 2, 3}, true, 1_000L);
    }

    @After public void stop() { server.close(); }

    @Test public void wrongCodeOrVersionIsRefused() throws Exception {
        // The first HELLO has a wrong code but a version, and the second has the right code but no
        // tcp_video_version; each reason must name the check that failed.
        for (JSONObject hello : new JSONObject[] {
                new JSONObject().put("code", "654321").put("tcp_video_version", 1),
                new JSONObject().put("code", "123456")}) {
            try (Socket socket = new Socket("127.0.0.1", Wire.PORT)) {
                socket.setSoTimeout(5_000);
                Wire.write(socket.getOutputStream(), Wire.HELLO, 0, 1, 0, Wire.json(hello));
                Wire.Packet error = Wire.read(socket.getInputStream());
                assertEquals(Wire.ERROR, error.type);
                assertEquals(hello.has("tcp_video_version") ? "CODE_REJECTED" : "VERSION_REJECTED",
                        error.json().getString("reason"));
                // Another packet here would fail the test; only an IOException from the closed
                // stream passes.
                try { Wire.read(socket.getInputStream()); fail("socket stays open"); }
                catch (IOException closed) { /* the source closed the connection */ }
            }
        }
        // Rejected viewers never reach the client count.
        assertEquals(0, clients.get());
    }

    @Test public void viewerGetsWelcomeConfigAndVideoFromTheKeyFrame() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", Wire.PORT)) {
            socket.setSoTimeout(5_000);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            Wire.write(out, Wire.HELLO, 0, 1, 0, Wire.json(new JSONObject().put("code", "123456")
                    .put("tcp_video_version", 1).put("live_edge_version", 1).put("client", "test")));
            Wire.Packet welcome = Wire.read(in);
            assertEquals(Wire.WELCOME, welcome.type);
            assertTrue(welcome.json().getLong("session_id") > 0);
            assertEquals("tcp", welcome.json().getString("transport"));
            Wire.Packet config = Wire.read(in);
            assertEquals(Wire.CONFIG, config.type);
            assertArrayEquals(CONFIG, config.payload);
            Wire.Packet key = next(in, Wire.VIDEO);
            assertEquals(1, key.flags & 1);
            assertEquals(1_000L, key.timestampUs);
            server.onVideo("main", new byte[] {0, 0, 0, 1, 0x41, 9}, false, 2_000L);
            Wire.Packet delta = next(in, Wire.VIDEO);
            assertEquals(0, delta.flags & 1);
            // The delta (NAL type 1) follows directly: its sequence is one higher, and every flag
            // bit above bit 0 matches the key frame's.
            assertEquals(key.sequence + 1, delta.sequence);
            assertEquals(key.flags >>> 1, delta.flags >>> 1);
            assertEquals(1, clients.get());

            // The PONG must echo t0_ns and add t1_ns and t2_ns, with t2 no earlier than t1.
            Wire.write(out, Wire.PING, 0, 2, 0, Wire.json(new JSONObject().put("clock_sync", 1).put("t0_ns", 42L)));
            JSONObject pong = next(in, Wire.PONG).json();
            assertEquals(42L, pong.getLong("t0_ns"));
            assertTrue(pong.getLong("t2_ns") >= pong.getLong("t1_ns"));

            int before = keyRequests.get();
            // The Robolectric clock moves a second forward before the feedback is sent. The
            // request is handled away from the test thread, so the test polls in real time, for up
            // to 5 s, for exactly one onKeyFrameNeeded.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Wire.write(out, Wire.FEEDBACK, 0, 3, 0, Wire.json(new JSONObject().put("need_keyframe", true)));
            long deadline = System.nanoTime() + 5_000_000_000L;
            while (keyRequests.get() == before && System.nanoTime() < deadline) Thread.sleep(10);
            assertEquals(before + 1, keyRequests.get());
        }
    }

    /**
     * Reads up to 16 packets and returns the first of the given type. Any read can also fail on
     * the socket's 5 s timeout.
     */
    private static Wire.Packet next(InputStream in, int type) throws IOException {
        for (int i = 0; i < 16; i++) {
            Wire.Packet packet = Wire.read(in);
            if (packet.type == type) return packet;
        }
        throw new AssertionError("no packet of type " + type);
    }
}
