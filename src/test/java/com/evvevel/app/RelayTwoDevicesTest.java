package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The relay jobs between two devices as the app starts them: this JVM is device 1 (10.77.0.1),
 * started from the launcher front; device 2 (10.77.0.2) is the start in its own namespace.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTwoDevicesTest {
    private static Devices other;
    /** This device's clock at the end of the last test: a device's clock does not run back. */
    private static long clock;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private ServiceController<FlexGoReceiverService> service;

    @BeforeClass public static void startOther() throws Exception {
        System.out.println("TMPSET " + System.getenv("MUPLEX_NETNS"));
        other = Devices.start(2);
        other.call(RealTimeFrames.class);
    }

    /**
     * Host configuration: display frames come as the clock runs in real time. Robolectric's default advances the clock
     * by a frame at each vsync request, so a running animation races the device's clock and its deadlines.
     */
    public static class RealTimeFrames implements Function<String[], String> {
        @Override public String apply(String[] args) {
            ShadowChoreographer.setPaused(true);
            return "{}";
        }
    }

    @AfterClass public static void stopOther() throws Exception { if (other != null) other.close(); }

    /** As the launcher: the startup front forwards to MainActivity, which starts the receiver. */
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
    }

    @After public void stopThisDevice() {
        clock = SystemClock.elapsedRealtime();
        main.pause().stop().destroy();
        if (service != null) service.destroy();
        idle(100);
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

    private static JSONObject parse(String answer) {
        try {
            return new JSONObject(answer);
        } catch (Exception notJson) {
            throw new AssertionError(answer);
        }
    }

    private static JSONObject state() throws Exception {
        return new JSONObject(other.call(State.class));
    }

    /** Device 2's own view: its identity, home page, beacon counters, peers and identity number. */
    public static class State implements Function<String[], String> {
        @Override public String apply(String[] args) {
            try {
                MainActivity home = MainActivity.debugCliActivity.get();
                return new JSONObject().put("name", RelayControlServer.deviceName())
                        .put("node_id", FlexGoDeviceIdentity.installId(MainActivity.appContext()))
                        .put("home", FlexGoExperienceController.obtain(home).snapshot())
                        .put("beacon", RelayBeacon.snapshot()).put("peers", RelayBeacon.peers())
                        .put("identity", MainActivity.debugRelayIdentityStatus())
                        .put("calibration", RelayCalibration.diagnostics())
                        .put("TMPlive", PresenterLiveCoordinator.debugStatus()).toString();
            } catch (Exception failed) {
                return String.valueOf(failed);
            }
        }
    }

    @Test public void eachDeviceListsTheOther() throws Exception {
        JSONObject remote = state();
        String otherName = remote.getString("name"), thisName = RelayControlServer.deviceName();
        await(() -> "this device never listed " + otherName + ": " + home(), 30_000, () -> lists(home(), otherName));
        other.await(answer -> lists(parse(answer).optJSONObject("home"), thisName), 30_000, State.class);
    }

    @Test public void presenceAnswersWithTheDevicesNodeId() throws Exception {
        JSONObject presence = RelayNetworkClient.json(other.address, "GET", "/api/presence", null, null);
        assertEquals(state().getString("node_id"), presence.getString("node_id"));
    }

    @Test public void garbledBeaconIsDroppedAndCounted() throws Exception {
        JSONObject before = new JSONObject(other.await(answer -> answer.contains("\"10.77.0.1\""), 30_000, State.class));
        byte[] junk = "FGB1\u0007garbled".getBytes(StandardCharsets.US_ASCII);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(junk, junk.length, InetAddress.getByName(other.address), RelayBeacon.PORT));
        }
        long invalid = before.getJSONObject("beacon").getLong("invalid_packets");
        JSONObject after = parse(other.await(answer -> parse(answer).optJSONObject("beacon")
                .optLong("invalid_packets") > invalid, 10_000, State.class));
        assertEquals(ids(before.getJSONArray("peers")), ids(after.getJSONArray("peers")));
    }

    private static String ids(JSONArray peers) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < peers.length(); i++) {
            JSONObject peer = peers.optJSONObject(i);
            out.append(peer.optString("node_id")).append('/').append(peer.optString("instance_id"))
                    .append('@').append(peer.optString("address")).append(' ');
        }
        return out.toString();
    }

    @Test public void presenterNumbersTheOthersScreen() throws Exception {
        await(() -> "no invitation from " + other.address, 30_000,
                () -> RelayBeacon.identityInvitation(other.address) != null);
        String owner = RelayControlServer.claimCastController();
        JSONObject begun = RelayWallIdentityCoordinator.begin(owner, new JSONArray().put(other.address));
        assertTrue(begun.toString(), begun.optBoolean("ok"));
        JSONObject[] status = new JSONObject[1];
        await(() -> "never shown: " + status[0], 15_000, () -> "VIEW_CREATED".equals(target(status, owner)));
        JSONObject shown = state().getJSONObject("identity");
        assertEquals(shown.toString(), "VIEW_CREATED", shown.getString("state"));
        assertEquals(1, shown.getInt("number"));
        assertEquals("STOP_REQUESTED", RelayWallIdentityCoordinator.stop(owner, begun.getLong("session_id")).getString("state"));
        // Cleanup stops, polls and releases the screen; only a release makes the target CLOSED.
        await(() -> "never closed: " + status[0], 15_000, () -> "CLOSED".equals(target(status, owner))
                && "CLOSED".equals(status[0].getString("state")));
        assertEquals("NOT_IDENTIFYING", state().getJSONObject("identity").getString("state"));
        RelayControlServer.disconnectPresenter(owner);
    }

    private static String target(JSONObject[] status, String owner) throws Exception {
        status[0] = RelayWallIdentityCoordinator.status(owner);
        return status[0].getJSONArray("targets").getJSONObject(0).getString("state");
    }

    @Test public void lanCalibrationMeasuresBetweenTheWiredDevices() throws Exception {
        await(() -> "no calibration here: " + RelayCalibration.diagnostics(), 90_000,
                () -> !RelayCalibration.diagnostics().isNull("result"));
        JSONObject remote = state().getJSONObject("calibration");
        assertTrue(remote.toString(), !remote.isNull("result"));
    }

    @Test public void screenRequestIsAnsweredAndClaimedWithItsTicket() throws Exception {
        String id = state().getString("node_id");
        await(() -> "the other device cannot be asked: " + RelayBeacon.peers(), 30_000, () -> {
            JSONArray peers = RelayBeacon.peers();
            return peers.length() > 0 && ScreenRequests.canRequest(peers.getJSONObject(0));
        });
        ScreenRequests.request(main.get(), id);
        JSONObject[] answer = new JSONObject[1];
        await(() -> "no prompt there: " + answer[0], 15_000, () -> (answer[0] = new JSONObject(other.call(Accept.class))).optBoolean("ok"));
        await(() -> "no claim here: " + state(), 30_000, () -> RelayControlServer.castCount() > 0);
        // The screen's user stops casting, which frees this receiver again.
        other.call(Stop.class);
        await(() -> "still claimed: " + state(), 30_000, () -> RelayControlServer.castCount() == 0);
    }

    /** The user on device 2 stops its cast. */
    public static class Stop implements Function<String[], String> {
        @Override public String apply(String[] args) {
            FlexGoExperienceController.obtain(MainActivity.debugCliActivity.get()).onStop();
            return "{}";
        }
    }

    /**
     * The user on device 2 accepts the screen request prompt; the device lets the app capture its screen without the
     * consent screen (the host has no system UI to show it).
     */
    public static class Accept implements Function<String[], String> {
        @Override public String apply(String[] args) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CaptureBackendPolicy.CAPTURE_VIDEO_OUTPUT);
            android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (prompt == null || !prompt.isShowing()) return "{\"ok\":false}";
            prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            return "{\"ok\":true}";
        }
    }
}
