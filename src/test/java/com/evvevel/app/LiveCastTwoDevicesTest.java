package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.evvevel.host.DeviceHost;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Between two devices: this JVM is the presenter (device 1, 10.77.0.1) and casts its screen live to
 * device 2 the way the user does: live source, the device, Cast, then Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveCastTwoDevicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Presenter device = new Presenter();

    /** Device 2: whether its mirror room holds a tile, how many casts it receives, and its viewers' frame counts. */
    public static final class Room implements Function<String[], String> {
        @Override public String apply(String[] args) {
            StringWriter frames = new StringWriter();
            MirrorRoom.dumpLiveFrameTiming(new PrintWriter(frames, true));
            return "room=" + MirrorRoom.active() + " casts=" + RelayControlServer.castCount() + " " + frames;
        }
    }

    /** Device 2 or 3: a viewer that joins the presenter's stream with the given code; answers the refusal's reason. */
    public static final class Join implements Function<String[], String> {
        @Override public String apply(String[] args) {
            try (Socket socket = new Socket(args[0], Wire.PORT)) {
                socket.setSoTimeout(5_000);
                Wire.write(socket.getOutputStream(), Wire.HELLO, 0, 1, 0, Wire.json(new JSONObject()
                        .put("code", args[1]).put("tcp_video_version", 1)));
                Wire.Packet answer = Wire.read(socket.getInputStream());
                return answer.type == Wire.ERROR ? answer.json().getString("reason") : "type " + answer.type;
            } catch (Exception e) {
                return e.toString();
            }
        }
    }

    @Test public void presenterCastsItsScreenLiveToAnotherDevice() throws Exception {
        try (Devices d2 = Devices.start(2)) {
            FlexGoExperienceController ui = castLive(d2);
            // The page shows the cast playing once device 2's tile plays.
            JSONObject live = await(() -> {
                JSONObject status = PresenterLiveCoordinator.debugStatus();
                return ui.snapshot().getBoolean("playing") && "LIVE".equals(status.getString("state")) ? status : null;
            }, 60_000);
            assertEquals("PLAYING", ui.snapshot().getString("page"));
            assertTrue(ShareService.running);
            // Device 2's tile plays what this device's capture and encoder produced.
            assertEquals("playing", live.getJSONArray("targets").getJSONObject(0).getJSONObject("viewer").getString("state"));
            assertEquals("DIRECT", live.getJSONObject("physical_routing").getString("phase"));
            // The cast carries what this device plays: the capture of its playback runs.
            assertEquals("running", ((LiveAudioCapture) ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ShareService.class, "capture"), "audio")).state());
            String room = d2.await(answer -> answer.matches(".* received=[1-9]\\d* decoded=[1-9].*"), 20_000, Room.class);
            assertTrue(room, room.startsWith("room=true casts=1 "));
            String wrong = ShareService.code.equals("000000") ? "000001" : "000000";
            assertEquals("CODE_REJECTED", d2.call(Join.class, ShareService.address, wrong));

            ui.onStop();
            await(() -> "HOME".equals(ui.snapshot().getString("page")) && !ShareService.running ? "" : null, 30_000);
            d2.await(answer -> answer.startsWith("room=false casts=0"), 20_000, Room.class);
        }
    }

    /** Device 3 has the code but is no receiver of the cast, so the source refuses it while device 2 plays. */
    @Test public void sourceRefusesADeviceOutsideTheCast() throws Exception {
        try (Devices d2 = Devices.start(2); Devices d3 = Devices.start(3)) {
            FlexGoExperienceController ui = castLive(d2);
            await(() -> ui.snapshot().getBoolean("playing") ? "" : null, 60_000);
            assertEquals("AUDIENCE_REJECTED", d3.call(Join.class, ShareService.address, ShareService.code));
            d2.await(answer -> answer.matches("room=true casts=1 .* received=[1-9]\\d* decoded=[1-9].*"), 20_000, Room.class);

            ui.onStop();
            await(() -> ShareService.running ? null : "", 30_000);
        }
    }

    /** From a fresh home: Cast → Mirror → device 2 → Cast. */
    private FlexGoExperienceController castLive(Devices d2) throws Exception {
        // The UI of a test before this one is left, as when its screen closes.
        FlexGoExperienceController.exitUserInterface();
        // This device: the AVC codecs.
        DeviceHost.avcCodecs();
        // Animations off, as on a test device (the playing page's backdrop would draw every frame).
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        FlexGoExperienceController ui = device.open();
        String receiver = await(() -> Presenter.peer(ui, d2.address), 60_000);
        ui.onChooseSource("LIVE");
        device.pump(500);
        ui.onToggleDevice(receiver);
        ui.onCast();
        return ui;
    }

    private <T> T await(Callable<T> check, long timeoutMs) throws Exception {
        return device.await(check, timeoutMs, PresenterLiveCoordinator::debugStatus);
    }
}
