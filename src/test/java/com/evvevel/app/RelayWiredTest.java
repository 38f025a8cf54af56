package com.evvevel.app;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.Settings;

import com.evvevel.host.DeviceHost;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Extend to three screens through a wired relay. This JVM is the presenter (device 1, 10.77.0.1),
 * devices 2 to 4 are the screens, all on Ethernet. The presenter's upload is held to 20 Mbit/s on its eth0, so LAN
 * calibration measures its peers faster and the route planner has a relay to pick.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayWiredTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Presenter device = new Presenter();

    /** A device's LAN calibration result, "null" before its first. */
    public static final class Calibrated implements Function<String[], String> {
        @Override public String apply(String[] args) {
            try {
                return String.valueOf(RelayCalibration.diagnostics().opt("result"));
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    /** Whether the device holds a relay session that forwards. */
    public static final class Forwarding implements Function<String[], String> {
        @Override public String apply(String[] args) {
            return String.valueOf(WiredTcpRelay.forwarding());
        }
    }

    @Test public void extendToThreeScreensIsCarriedByAWiredRelay() throws Exception {
        Process shaping = new ProcessBuilder("tc", "qdisc", "add", "dev", "eth0", "root", "tbf", "rate", "20mbit",
                "burst", "256kb", "latency", "50ms").inheritIO().start();
        assertEquals(0, shaping.waitFor());
        Map<String, Devices> screens = new LinkedHashMap<>();
        try {
            for (int i = 2; i <= 4; i++) {
                Devices screen = Devices.start(i);
                screens.put(screen.address, screen);
                screen.call(RelayTwoDevicesTest.RealTimeFrames.class);
            }
            DeviceHost.ethernet(app);
            DeviceHost.avcCodecs();
            Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
            FlexGoExperienceController ui = device.open();
            new RelayTwoDevicesTest.RealTimeFrames().apply(null);
            // LAN calibration has measured this device and a screen.
            await(() -> {
                if (RelayCalibration.diagnostics().isNull("result")) return null;
                for (Devices screen : screens.values()) if (!screen.call(Calibrated.class).equals("null")) return "";
                return null;
            }, 300_000);
            for (String address : screens.keySet()) await(() -> Presenter.peer(ui, address), 30_000);

            // Cast → Extend → the three screens → Cast → Play.
            ui.onDockMode("EXTEND");
            FlexGoExperienceController extend = selectedChannel(ui);
            device.pump(500);
            for (String address : screens.keySet()) extend.onToggleDevice(Presenter.peer(extend, address));
            extend.onWall();
            await(() -> extend.snapshot().optLong("identify_id") > 0 && !extend.snapshot().optBoolean("busy") ? "" : null,
                    60_000);
            extend.onWallPlay();
            JSONObject root = await(() -> {
                JSONArray roots = PresenterLiveCoordinator.debugStatus().getJSONObject("physical_routing")
                        .getJSONArray("roots");
                for (int i = 0; i < roots.length(); i++) {
                    JSONObject item = roots.getJSONObject(i);
                    if (!item.getBoolean("standby") && item.optLong("sent_wire_bytes") > 0) return item;
                }
                return null;
            }, 120_000);
            String relay = root.getString("address");
            assertEquals("true", screens.get(relay).call(Forwarding.class));
            // Each screen's viewer takes its frames from the relay's listener.
            String atRelay = "/" + relay + ":" + root.getInt("port");
            for (String address : screens.keySet()) framesRiseFrom(address, atRelay);

            // The relay device quits: its screens go to the standby relay, or else straight to the source.
            screens.remove(relay).close();
            for (String address : screens.keySet()) {
                await(() -> {
                    JSONObject routing = PresenterLiveCoordinator.debugStatus().getJSONObject("physical_routing");
                    String back = "/10.77.0.1:48765";
                    JSONArray roots = routing.getJSONArray("roots");
                    for (int i = 0; i < roots.length(); i++) {
                        JSONObject item = roots.getJSONObject(i);
                        if (item.getBoolean("standby") && item.getBoolean("activated") && !item.getBoolean("failed"))
                            back = "/" + item.getString("address") + ":" + item.getInt("port");
                    }
                    return back.equals(viewer(address).optString("control_remote")) ? "" : null;
                }, 60_000);
                framesRiseFrom(address, viewer(address).getString("control_remote"));
            }
        } finally {
            for (Devices screen : screens.values()) screen.close();
        }
    }

    /** The screen's viewer, as the presenter's live session reports it. */
    private static JSONObject viewer(String address) throws Exception {
        JSONArray targets = PresenterLiveCoordinator.debugStatus().getJSONArray("targets");
        for (int i = 0; i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            JSONObject viewer = target.optJSONObject("viewer");
            if (address.equals(target.optString("address")) && viewer != null) return viewer;
        }
        return new JSONObject();
    }

    private void framesRiseFrom(String address, String endpoint) throws Exception {
        long[] first = {-1};
        await(() -> {
            JSONObject viewer = viewer(address);
            long frames = viewer.optLong("received_complete_frames");
            if (!endpoint.equals(viewer.optString("control_remote"))) return null;
            if (first[0] < 0) first[0] = frames;
            return frames > first[0] ? "" : null;
        }, 30_000);
    }

    /** The dock channel the user is on: the one the cast dock's buttons act on. */
    private static FlexGoExperienceController selectedChannel(FlexGoExperienceController ui) throws Exception {
        Field selected = FlexGoExperienceController.class.getDeclaredField("selectedChannel");
        selected.setAccessible(true);
        return (FlexGoExperienceController) selected.get(ui);
    }

    private <T> T await(Callable<T> check, long timeoutMs) throws Exception {
        return device.await(check, timeoutMs,
                () -> PresenterLiveCoordinator.debugStatus() + " calibration: " + RelayCalibration.diagnostics());
    }
}
