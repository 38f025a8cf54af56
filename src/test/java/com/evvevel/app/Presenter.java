package com.evvevel.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.evvevel.host.HostMedia;
import com.evvevel.host.SystemScreens;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The test JVM as the presenting device of a two-device test: its main looper, and the services and system screens
 * (the capture consent, answered as a person does) that its app starts, run in real time.
 */
final class Presenter {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final SystemScreens screens = new SystemScreens();
    private ActivityController<MainActivity> main;

    /** Opens the home, as the launcher does. */
    FlexGoExperienceController open() {
        HostMedia.microphone();
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return FlexGoExperienceController.obtain(main.get());
    }

    /** The id the controller lists the device at this address under, null while it lists none. */
    static String peer(FlexGoExperienceController ui, String address) {
        JSONArray peers = ui.snapshot().optJSONArray("peers");
        for (int i = 0; peers != null && i < peers.length(); i++) {
            if (address.equals(peers.optJSONObject(i).optString("ip"))) return peers.optJSONObject(i).optString("id");
        }
        return null;
    }

    /** Runs the device until the check answers; after timeoutMs, fails with what status tells. */
    <T> T await(Callable<T> check, long timeoutMs, Callable<Object> status) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        for (T answer; ; pump(100)) {
            if ((answer = check.call()) != null) return answer;
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached: " + status.call());
        }
    }

    void pump(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) screens.started(main, intent);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) services.put(name, service = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
                service.withIntent(intent).startCommand(0, services.size());
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
                if (service != null) service.destroy();
            }
            services.values().removeIf(service -> shadowOf(service.get()).isStoppedBySelf() && service.destroy() != null);
        }
    }
}
