/*
 * Seals a v2 offer for an in-memory sender of random content and feeds it to
 * LocalVideoFileReceiver, whose channel factory connects loopback sockets to that sender.
 * sealedOffer fills key and content from fixed seeds and assigns the sender field, so it runs
 * before receiver is built. The first test waits for the verified status and compares the cached
 * file with the content; the second alters the payload, viewer or key and expects the receiver to
 * stay idle, then checks the hex rules of DebugLocalVideoCredential.
 */
package com.evvevel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sealed v2 offer reaches LocalVideoFileReceiver, which proves the grant token to the sender and gets the file. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideoOfferSecurityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Both the session and the viewer are bound into the seal: opening with SESSION + 1 fails, and
     * a different viewer is ignored.
     */
    private static final long SESSION = 41;
    private static final String VIEWER = "wall-screen-2";
    private final InetAddress peer = InetAddress.getLoopbackAddress();
    private final byte[] key = new byte[32];
    /**
     * 300,000 bytes of content for the sender to serve.
     */
    private final byte[] content = new byte[300_000];
    private LocalVideoFileSender sender;

    private JSONObject sealedOffer() throws Exception {
        // Fixed seeds give the same key and content on every run.
        new Random(7).nextBytes(key);
        new Random(8).nextBytes(content);
        // The 1 << 20 argument is 1,048,576, above the 300,000 content bytes.
        LocalVideoFileSender.Snapshot snapshot = LocalVideoFileSender.Snapshot.copy(
                new ByteArrayInputStream(content), folder.newFolder(), 1 << 20, () -> true);
        // 60_000_000_000 ns is 60 seconds past the current System.nanoTime reading.
        sender = LocalVideoFileSender.secureInMemoryForTest(SESSION, snapshot, () -> true, System.nanoTime() + 60_000_000_000L);
        LocalVideoFileSender.Offer offer = sender.offer(new Object(), peer, () -> true, new LocalVideoFileSender.RevisionLedger());
        // The payload DebugLocalVideoPublisher.offer seals.
        JSONObject payload = new JSONObject().put("version", offer.version).put("session", offer.session)
                .put("revision", offer.revision).put("bytes", offer.bytes).put("port", offer.port)
                .put("id", offer.id).put("token", offer.token).put("sha256", offer.sha256);
        return LocalVideoOfferSecurity.seal(key, SESSION, VIEWER, payload);
    }

    /** Each file channel is a loopback socket whose far end the in-memory sender serves. */
    private LocalVideoFileReceiver receiver(File cache) {
        // The port passed to the factory is not used; each call makes a new socket pair.
        return new LocalVideoFileReceiver(cache, SESSION, () -> true, (port, registration) -> {
            // Port 0 takes any free loopback port; one connection is all that is needed, so the
            // server socket is closed right after accept.
            ServerSocket server = new ServerSocket(0, 1, peer);
            // The connection completes into the backlog of 1, so connecting before accept on the
            // same thread does not block.
            Socket client = new Socket(peer, server.getLocalPort());
            Socket served = server.accept();
            server.close();
            // The sender serves on its own thread so the factory can return the channel while that
            // side is still reading and writing.
            new Thread(() -> {
                // The served socket closes when serving ends; any exception is dropped there, so
                // the test sees failures only through the receiver's status.
                try (Socket s = served) { sender.serveInMemoryForTest(s.getInputStream(), s.getOutputStream(), peer); }
                catch (Exception ignored) { }
            }).start();
            LocalVideoFileReceiver.Channel channel = new LocalVideoFileReceiver.Channel() {
                @Override public InputStream input() throws java.io.IOException { return client.getInputStream(); }
                @Override public OutputStream output() throws java.io.IOException { return client.getOutputStream(); }
                @Override public void close() throws java.io.IOException { client.close(); }
            };
            registration.attach(channel);
            return channel;
        });
    }

    @Test public void sealedOfferDownloadsThroughTheTokenProof() throws Exception {
        JSONObject sealed = sealedOffer();
        File cache = folder.newFolder();
        LocalVideoFileReceiver receiver = receiver(cache);
        receiver.observeSecure(key, VIEWER, sealed);
        // Waits up to 200 rounds of 25 ms, about 5 seconds, for the download to be verified.
        for (int i = 0; i < 200 && !"verified-file-only".equals(receiver.status()); i++) Thread.sleep(25);
        assertEquals("verified-file-only", receiver.status());
        // Exactly one file ending in .verified is expected in the cache subdirectory, and its
        // bytes must equal the sent content.
        File[] verified = new File(cache, "evvevel-local-video-v1").listFiles((dir, name) -> name.endsWith(".verified"));
        assertEquals(1, verified.length);
        assertArrayEquals(content, Files.readAllBytes(verified[0].toPath()));
        receiver.close();
        sender.close();
    }

    @Test public void tamperedOrMisdirectedOffersAreIgnored() throws Exception {
        JSONObject sealed = sealedOffer();
        LocalVideoFileReceiver receiver = receiver(folder.newFolder());
        // The JSON round trip makes a separate copy, so sealed itself stays unchanged for the next
        // two calls.
        JSONObject changed = new JSONObject(sealed.toString());
        // Assumes the offer's revision is 1 and appears in the payload text exactly as
        // "revision":1.
        changed.put("payload", sealed.getString("payload").replace("\"revision\":1", "\"revision\":2"));
        byte[] otherKey = key.clone();
        // Flipping the lowest bit of the first byte gives a key one bit away from the real one.
        otherKey[0] ^= 1;
        receiver.observeSecure(key, VIEWER, changed);
        receiver.observeSecure(key, "wall-screen-3", sealed);
        receiver.observeSecure(otherKey, VIEWER, sealed);
        assertEquals("idle", receiver.status());
        // open returns null when the session does not match the one sealed.
        assertNull(LocalVideoOfferSecurity.open(key, SESSION + 1, VIEWER, sealed));
        receiver.close();
        sender.close();
        // DebugLocalVideoCredential takes the key as exactly 64 lowercase hex digits.
        String hex = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
        String ref = "0123456789abcdef0123456789abcdef";
        String body = "{\"version\":1,\"ref\":\"" + ref + "\",\"request_id\":5,\"process_epoch\":\"e\",\"media_session\":9,"
                + "\"viewer\":\"" + VIEWER + "\",\"key\":\"%s\"}";
        byte[] valid = DebugLocalVideoCredential.validate(String.format(body, hex).getBytes(StandardCharsets.UTF_8), ref, 5, "e", 9, VIEWER, 10, 0);
        assertEquals(0x11, valid[1]);
        // Uppercase digits are rejected, and so is a string two digits short (62 digits).
        assertNull(DebugLocalVideoCredential.validate(String.format(body, hex.toUpperCase()).getBytes(StandardCharsets.UTF_8), ref, 5, "e", 9, VIEWER, 10, 0));
        assertNull(DebugLocalVideoCredential.validate(String.format(body, hex.substring(2)).getBytes(StandardCharsets.UTF_8), ref, 5, "e", 9, VIEWER, 10, 0));
    }
}
