package com.evvevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import com.evvevel.app.StartupActivity;
import com.evvevel.app.StartupReadyService;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: a stand-in for the Android device that runs the app, on Robolectric. It launches StartupActivity as the
 * launcher does, plays the device's activity manager (activities and services the app starts are created and
 * driven through their lifecycles; StartupActivity's bind to StartupReadyService reaches the service), keeps the main
 * looper running until the time is up or the process is stopped, and writes a PNG of the screen it shows.
 * usage: DeviceHost [--seconds N (0: until stopped)] [--png FILE] [--manifest FILE] [--resources APK]
 */
@RunWith(DeviceHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, shadows = ShadowLibVLC.class, instrumentedPackages = "org.videolan.libvlc")
public class DeviceHost {
    /** Reads the manifest and the packaged resources from system properties instead of test_config.properties. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            properties.setProperty("android_merged_manifest", System.getProperty("host.manifest", "src/main/AndroidManifest.xml"));
            properties.setProperty("android_resource_apk", System.getProperty("host.resources", "target/app-res.apk"));
            properties.setProperty("android_custom_package", "com.evvevel.app");
            return properties;
        }
    }

    private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application app;
    private int startId;

    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("host." + args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(DeviceHost.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // Robolectric's main thread is not a daemon: the process ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        long seconds = Long.getLong("host.seconds", 30);
        String png = System.getProperty("host.png", "target/screen.png");
        app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        // The bind from the startup front starts StartupReadyService, as the main process answering it would.
        Intent ready = new Intent(app, StartupReadyService.class);
        ServiceController<StartupReadyService> readyService = Robolectric.buildService(StartupReadyService.class, ready).create();
        shadow.setComponentNameAndServiceForBindServiceForIntent(ready,
                new ComponentName(app, StartupReadyService.class), readyService.get().onBind(ready));
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        long end = seconds <= 0 ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        long nextShot = 0;
        while (System.nanoTime() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            dispatch(shadow);
            if (System.nanoTime() >= nextShot) {
                snapshot(new File(png));
                nextShot = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            }
            Thread.sleep(10);
        }
        snapshot(new File(png));
    }

    /** Runs what the app asked of the system since the last round. */
    private void dispatch(ShadowApplication shadow) {
        Intent intent;
        while ((intent = shadow.getNextStartedActivity()) != null) launch(intent);
        while ((intent = shadow.getNextStartedService()) != null) startService(intent);
        while ((intent = shadow.getNextStoppedService()) != null) stopService(intent.getComponent());
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) stopService(entry.getValue().get().getClass().getName());
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) finish(controller);
        }
    }

    private void launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) return;
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        String name = component.getClassName();
        ActivityController<? extends Activity> running = activities.get(name);
        ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean reuse = running != null && (running == top && singleTop(component, intent)
                || (intent.getFlags() & (Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP)) != 0);
        if (reuse) {
            if (running != top) {
                top.pause();
                stack.remove(running);
                stack.add(running);
                running.newIntent(intent);
                running.restart().resume();
                top.stop();
            } else {
                running.pause().newIntent(intent).resume();
            }
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if (top != null) top.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            if (top != null) top.stop();
            activities.put(name, controller);
            stack.add(controller);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no activity " + name, e);
        }
    }

    private boolean singleTop(ComponentName component, Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) return true;
        try {
            ActivityInfo info = app.getPackageManager().getActivityInfo(component, 0);
            return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (Exception e) {
            return false;
        }
    }

    private void finish(ActivityController<? extends Activity> controller) {
        boolean wasTop = stack.indexOf(controller) == stack.size() - 1;
        if (wasTop) controller.pause();
        stack.remove(controller);
        activities.values().remove(controller);
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        controller.stop().destroy();
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
                services.put(name, controller);
            } else {
                controller.withIntent(intent);
            }
            controller.startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + name, e);
        }
    }

    private void stopService(ComponentName component) {
        if (component != null) stopService(component.getClassName());
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) controller.destroy();
    }

    /** Draws the top activity's window into a PNG. */
    private void snapshot(File file) throws IOException {
        if (stack.isEmpty()) return;
        View root = stack.get(stack.size() - 1).get().getWindow().getDecorView().getRootView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
