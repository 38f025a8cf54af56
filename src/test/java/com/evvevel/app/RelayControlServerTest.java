/*
 * Exercises the static RelayControlServer through RelayNetworkClient.json aimed at 127.0.0.1. The
 * tests cover presence, claiming playback with the advertised invitation, releasing with a
 * receipt, the reasons given for bad or missing tokens, and expiry of a silent controller. start()
 * and stop() run around every test, so each test gets a freshly started server.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** The control server on 48810, reached over loopback the way RelayNetworkClient calls peers. */
@RunWith(RobolectricTestRunner.class)
public class RelayControlServerTest {
    /**
     * 32 hex characters, used as the cleanup nonce. Doubled to 64 characters, it serves as an
     * invitation the server rejects.
     */
    private static final String NONCE = "00112233445566778899aabbccddeeff";

    @Before public void start() {
        MainActivity.retainApplicationContext(RuntimeEnvironment.getApplication());
        // Makes Settings.canDrawOverlays report true for the app while the server runs.
        ShadowSettings.setCanDrawOverlays(true);
        RelayControlServer.start();
    }

    @After public void stop() { RelayControlServer.stop(); }

    private static JSONObject call(String method, String path, String token, JSONObject body)
            throws Exception {
        return RelayNetworkClient.json("127.0.0.1", method, path, token, body);
    }

    /**
     * Reads a fresh identity_invitation from presence for every claim, then claims playback in the
     * given mode with it.
     */
    private static JSONObject claim(String mode) throws Exception {
        JSONObject presence = call("GET", "/api/presence", null, null);
        return call("POST", "/api/peer/claim-playback", null, new JSONObject()
                .put("invitation", presence.getString("identity_invitation")).put("mode", mode));
    }

    @Test public void presenceClaimAndReleaseFreeTheReceiver() throws Exception {
        JSONObject presence = call("GET", "/api/presence", null, null);
        assertEquals("flexgo-presence/1", presence.getString("schema"));
        assertEquals(48810, presence.getInt("port"));
        assertEquals(FlexGoDeviceIdentity.instanceId(), presence.getString("instance_id"));
        JSONObject claim = claim("mirror");
        String token = claim.getString("controller"), lease = claim.getString("peer_release_lease");
        assertTrue(RelayControlServer.peerControllerAuthorized(token));
        // While a peer controller holds playback, a local LIVE cast is blocked with the reason
        // receiving_content.
        assertEquals("receiving_content", RelayControlServer.localCastBlock("LIVE"));
        // A wall cannot join an occupied receiver.
        assertEquals("DEVICE_BUSY", claim("wall").getString("reason"));

        // The same object is posted again below, so the replay carries the identical lease,
        // request id 0 and nonce.
        JSONObject release = new JSONObject().put("lease_id", lease).put("request_id", 0)
                .put("cleanup_nonce", NONCE);
        JSONObject receipt = call("POST", "/api/live/receiver/release", token, release);
        // Hands each receipt field to confirms next to the value that was sent: the lease, request
        // id 0 and NONCE. The ok and request_id fields go through the exact-type readers first.
        assertTrue(PeerReleaseReceipts.confirms(PeerReleaseReceipts.exactTrue(receipt.opt("ok")),
                receipt.getString("schema"), receipt.getString("state"), lease,
                receipt.getString("lease_id"), 0, PeerReleaseReceipts.exactRequestId(
                        receipt.opt("request_id")), NONCE, receipt.getString("cleanup_nonce"),
                receipt.getString("receipt_id"), receipt.getBoolean("lease_released"),
                receipt.getBoolean("media_closed")));
        // A confirmed release revokes the controller token and leaves no cast counted.
        assertFalse(RelayControlServer.peerControllerAuthorized(token));
        assertEquals(0, RelayControlServer.castCount());
        // A replayed release (its reply lost) gets the same receipt.
        assertEquals(receipt.getString("receipt_id"), call("POST", "/api/live/receiver/release",
                token, release).getString("receipt_id"));
    }

    @Test public void wrongOrMissingTokensAreRefusedWithTheCodesReason() throws Exception {
        // NONCE twice makes 64 hex characters and gets INVITATION_INVALID. The 32-character NONCE,
        // put into this same object on the next call, gets REQUEST_EXPIRED instead.
        JSONObject wrong = new JSONObject().put("invitation", NONCE + NONCE).put("mode", "mirror");
        assertEquals("INVITATION_INVALID",
                call("POST", "/api/peer/claim-playback", null, wrong).getString("reason"));
        assertEquals("REQUEST_EXPIRED", call("POST", "/api/peer/claim-playback", null,
                wrong.put("invitation", NONCE)).getString("reason"));
        String forged = NONCE + NONCE;
        assertEquals("PEER_AUTH_REQUIRED", call("POST", "/api/live/receiver/start", forged,
                new JSONObject().put("host", "10.0.0.2").put("code", "123456")
                        .put("request_id", 1)).getString("reason"));
        assertEquals("PEER_AUTH_REQUIRED", call("GET", "/api/status", null, null).getString("reason"));
        assertEquals("PEER_AUTH_REQUIRED", call("POST", "/api/disconnect", forged, null)
                .getString("reason"));
        // The video-sync route reports its own reason, SYNC_AUTH_REQUIRED, for the forged token.
        assertEquals("SYNC_AUTH_REQUIRED", call("POST", "/api/video-sync/configure", forged,
                new JSONObject().put("request_id", 1)).getString("reason"));
        assertEquals("PEER_AUTH_REQUIRED", call("POST", "/api/live/receiver/release", forged,
                new JSONObject().put("lease_id", NONCE).put("request_id", 0)
                        .put("cleanup_nonce", NONCE)).getString("reason"));
        // An unknown route must make the client throw IOException rather than return a body.
        try {
            call("GET", "/api/no-such-route", null, null);
            fail("unknown route answered 200");
        } catch (IOException expected) {
        }
    }

    @Test public void silentPeerControllerExpires() throws Exception {
        String token = claim("mirror").getString("controller");
        assertEquals(1, RelayControlServer.castCount());
        // Moves the main looper's clock 31 seconds ahead without real waiting, so tasks delayed by
        // up to that long run now.
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        // castCount is polled every 50 ms for up to 5 real seconds, because the drop may not show
        // right after the looper run. The assertions below decide the outcome.
        long until = System.currentTimeMillis() + 5_000;
        while (RelayControlServer.castCount() != 0 && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
        assertFalse(RelayControlServer.peerControllerAuthorized(token));
        assertEquals(0, RelayControlServer.castCount());
    }
}
