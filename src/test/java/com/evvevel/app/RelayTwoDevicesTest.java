package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.evvevel.host.DeviceHost;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The relay jobs between two devices as the app starts them: this JVM is device 1 (10.77.0.1), started from the
 * launcher front; device 2 (10.77.0.2) is the start in its own namespace. Both are on Ethernet (eth0).
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTwoDevicesTest {
    private static Devices other;
    /** This device's clock when the last test ended: a device's clock does not run back between tests. */
    private static long clock;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<FlexGoReceiverService> service;

    @BeforeClass public static void startOther() throws Exception {
        other = Devices.start(2);
        other.call(RealTimeFrames.class);
    }

    @AfterClass public static void stopOther() throws Exception {
        if (other != null) other.close();
    }

    /** As the launcher: the startup front forwards to MainActivity, which starts the LAN receiver. */
    @Before public void startThisDevice() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, clock - SystemClock.elapsedRealtime())));
        DeviceHost.ethernet(app);
        Robolectric.buildActivity(StartupActivity.class).setup();
        idle(100);
        Intent forward = shadowOf(app).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, forward).setup().windowFocusChanged(true);
        new RealTimeFrames().apply(null);
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FlexGoReceiverService.class.getName())) {
                service = Robolectric.buildService(FlexGoReceiverService.class, started).create().startCommand(0, 1);
            }
        }
        assertNotNull(service);
    }

    @After public void stopThisDevice() {
        clock = SystemClock.elapsedRealtime();
        main.pause().stop().destroy();
        service.destroy();
        idle(100);
    }

    /**
     * Host configuration: display frames come as the clock runs in real time. By default Robolectric advances the clock
     * by a frame at each vsync request, so a running animation races the device's clock and its deadlines.
     */
    public static class RealTimeFrames implements Function<String[], String> {
        @Override public String apply(String[] args) {
            ShadowChoreographer.setPaused(true);
            return "{}";
        }
    }

    /** Device 2 as it sees itself: identity, home page, beacon counters and peers, shown number, calibration. */
    public static class State implements Function<String[], String> {
        @Override public String apply(String[] args) {
            try {
                return new JSONObject().put("name", RelayControlServer.deviceName())
                        .put("node_id", FlexGoDeviceIdentity.installId(MainActivity.appContext()))
                        .put("home", FlexGoExperienceController.obtain(MainActivity.debugCliActivity.get()).snapshot())
                        .put("beacon", RelayBeacon.snapshot()).put("peers", RelayBeacon.peers())
                        .put("identity", MainActivity.debugRelayIdentityStatus())
                        .put("calibration", RelayCalibration.diagnostics()).toString();
            } catch (Exception failed) {
                return String.valueOf(failed);
            }
        }
    }

    /** The user on device 2 accepts the screen request (its device answers the capture consent that follows). */
    public static class Accept implements Function<String[], String> {
        @Override public String apply(String[] args) {
            AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (prompt == null || !prompt.isShowing()) return "false";
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return "true";
        }
    }

    /** The user on device 2 stops its cast. */
    public static class Stop implements Function<String[], String> {
        @Override public String apply(String[] args) {
            FlexGoExperienceController.obtain(MainActivity.debugCliActivity.get()).onStop();
            return "{}";
        }
    }

    @Test public void eachDeviceListsTheOther() throws Exception {
        String otherName = state().getString("name"), thisName = RelayControlServer.deviceName();
        await(() -> "not listed: " + home(), 30_000, () -> lists(home(), otherName));
        other.await(answer -> lists(parse(answer).optJSONObject("home"), thisName), 30_000, State.class);
    }

    @Test public void presenceAnswersWithTheDevicesNodeId() throws Exception {
        JSONObject presence = RelayNetworkClient.json(other.address, "GET", "/api/presence", null, null);
        assertEquals(state().getString("node_id"), presence.getString("node_id"));
    }

    @Test public void presenterNumbersTheOthersScreen() throws Exception {
        await(() -> "no invitation: " + RelayBeacon.peers(), 30_000,
                () -> RelayBeacon.identityInvitation(other.address) != null);
        String owner = RelayControlServer.claimCastController();
        JSONObject begun = RelayWallIdentityCoordinator.begin(owner, new JSONArray().put(other.address));
        assertTrue(begun.toString(), begun.optBoolean("ok"));
        JSONObject[] status = new JSONObject[1];
        await(() -> "not shown: " + status[0], 15_000, () -> "VIEW_CREATED".equals(target(status, owner)));
        JSONObject shown = state().getJSONObject("identity");
        assertEquals(shown.toString(), "VIEW_CREATED", shown.getString("state"));
        assertEquals(1, shown.getInt("number"));
        RelayWallIdentityCoordinator.stop(owner, begun.getLong("session_id"));
        // Cleanup stops, polls and releases the screen; only a confirmed release closes the target.
        await(() -> "not closed: " + status[0], 15_000,
                () -> "CLOSED".equals(target(status, owner)) && "CLOSED".equals(status[0].getString("state")));
        assertEquals("NOT_IDENTIFYING", state().getJSONObject("identity").getString("state"));
        RelayControlServer.disconnectPresenter(owner);
    }

    @Test public void screenRequestIsAnsweredAndClaimedWithItsTicket() throws Exception {
        String id = state().getString("node_id");
        await(() -> "cannot ask: " + RelayBeacon.peers(), 30_000, () -> RelayBeacon.peers().length() > 0
                && ScreenRequests.canRequest(RelayBeacon.peers().getJSONObject(0)));
        String invitation = RelayPeerIdentity.advertisedInvitation();
        ScreenRequests.request(main.get(), id);
        await(() -> "no prompt there", 15_000, () -> "true".equals(other.call(Accept.class)));
        await(() -> "no claim here: " + state(), 30_000, () -> RelayControlServer.castCount() > 0);
        // A claim with the accepted ticket leaves this device's pairing invitation unspent.
        assertEquals(invitation, RelayPeerIdentity.advertisedInvitation());
        other.call(Stop.class);
        await(() -> "still claimed: " + state(), 30_000, () -> RelayControlServer.castCount() == 0);
    }

    @Test public void lanCalibrationMeasuresBetweenTheWiredDevices() throws Exception {
        await(() -> "not measured: " + RelayCalibration.diagnostics(), 90_000,
                () -> !RelayCalibration.diagnostics().isNull("result"));
        await(() -> "not measured there: " + state().getJSONObject("calibration"), 60_000,
                () -> !state().getJSONObject("calibration").isNull("result"));
    }

    @Test public void garbledBeaconIsDroppedAndCounted() throws Exception {
        JSONObject before = parse(other.await(answer -> answer.contains("\"10.77.0.1\""), 30_000, State.class));
        byte[] junk = "FGB1\u0007garbled".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(junk, junk.length, InetAddress.getByName(other.address), RelayBeacon.PORT));
        }
        long invalid = before.getJSONObject("beacon").getLong("invalid_packets");
        JSONObject after = parse(other.await(answer -> parse(answer).optJSONObject("beacon")
                .optLong("invalid_packets") > invalid, 10_000, State.class));
        assertEquals(ids(before.getJSONArray("peers")), ids(after.getJSONArray("peers")));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs this device's main looper in real time until done, as a device would. */
    private static void await(Callable<String> what, long timeoutMs, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what.call());
            for (int i = 0; i < 25; i++) {
                idle(10);
                Thread.sleep(10);
            }
        }
    }

    private static JSONObject state() throws Exception {
        return parse(other.call(State.class));
    }

    private static JSONObject parse(String answer) {
        try {
            return new JSONObject(answer);
        } catch (Exception notJson) {
            throw new AssertionError(answer);
        }
    }

    private JSONObject home() {
        return FlexGoExperienceController.obtain(main.get()).snapshot();
    }

    private static boolean lists(JSONObject home, String name) {
        JSONArray peers = home == null ? null : home.optJSONArray("peers");
        for (int i = 0; peers != null && i < peers.length(); i++) {
            if (name.equals(peers.optJSONObject(i).optString("name"))) return true;
        }
        return false;
    }

    private static String target(JSONObject[] status, String owner) throws Exception {
        status[0] = RelayWallIdentityCoordinator.status(owner);
        return status[0].getJSONArray("targets").getJSONObject(0).getString("state");
    }

    /** Node, instance and address of each peer: what a dropped beacon must leave as it was. */
    private static String ids(JSONArray peers) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i);
            out.append(peer.optString("node_id")).append('/').append(peer.optString("instance_id"))
                    .append('@').append(peer.optString("address")).append(' ');
        }
        return out.toString();
    }
}
