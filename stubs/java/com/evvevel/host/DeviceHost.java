package com.evvevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import com.evvevel.app.StartupActivity;
import com.evvevel.app.StartupReadyService;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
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
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: a stand-in for the Android device that runs the app, on Robolectric. It launches StartupActivity as the
 * launcher does, plays the device's activity manager (activities and services the app starts are created and
 * driven through their lifecycles; StartupActivity's bind to StartupReadyService reaches the service), keeps the main
 * looper running until the time is up or the process is stopped, and writes a PNG of the screen it shows.
 * usage: DeviceHost [--seconds N (0: until stopped)] [--png FILE] [--manifest FILE] [--resources APK]
 * Like a device's shell, it takes commands on standard input, one a line, and answers each on standard output:
 * "instrument CLASS [ARG...]" runs CLASS (a java.util.function.Function&lt;String[], String&gt; on its class path, as
 * instrumentation runs code in an app's process) on the main thread and prints "result TEXT"; "input ..." is a
 * person's hands on the screen (HostInput); "quit" ends the run.
 * It prints "ready" once the first activity is up.
 * The system's own screens that the app starts are answered by SystemScreens ("pick PATH", "share PATH").
 */
@RunWith(DeviceHost.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w411dp-h891dp-xhdpi", shadows = {ShadowLibVLC.class, DeviceHost.TextureSurface.class, DeviceHost.RenderingCodec.class,
        HostMedia.Player.class, HostMedia.Retriever.class, HostMedia.Speaker.class, HostMedia.Texture.class, HostMedia.Egl.class,
        HostMedia.AudioService.class, HostNsd.class,
        DeviceSockets.Kernel.class, DeviceSockets.Closer.class, DeviceSockets.Descriptors.class}, instrumentedPackages = "org.videolan.libvlc")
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
    private final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    private volatile boolean quit;
    private final HostMedia.Screen screen = new HostMedia.Screen();
    private Application app;
    private HostInput input;
    private SystemScreens screens;
    private int startId;
    /** Whether the app's first window has shown: the screen is drawn from then on, the launcher's too. */
    private boolean up;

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
        input = new HostInput(app, stack);
        // as on a device, a menu, dialog or animated screen lets the looper get idle between frames
        NoInfiniteAnimations.install();
        avcCodecs();
        HostMedia.microphone();
        ethernet(app);
        screens = new SystemScreens();
        ShadowApplication shadow = shadowOf(app);
        // The bind from the startup front starts StartupReadyService, as the main process answering it would.
        Intent ready = new Intent(app, StartupReadyService.class);
        ServiceController<StartupReadyService> readyService = Robolectric.buildService(StartupReadyService.class, ready).create();
        shadow.setComponentNameAndServiceForBindServiceForIntent(ready,
                new ComponentName(app, StartupReadyService.class), readyService.get().onBind(ready));
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (IOException ignored) {
                // no shell
            }
        }, "host-shell");
        input.setDaemon(true);
        input.start();
        long end = seconds <= 0 ? Long.MAX_VALUE : System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        long nextShot = 0;
        while (System.nanoTime() < end && !quit) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            dispatch(shadow);
            screen.round(app);
            if (!up && !stack.isEmpty()) {
                up = true;
                System.out.println("ready");
            }
            for (String command; (command = commands.poll()) != null; ) System.out.println(command(command));
            if (System.nanoTime() >= nextShot) {
                snapshot(new File(png));
                nextShot = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            }
            Thread.sleep(10);
        }
        snapshot(new File(png));
    }

    private String command(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("input")) return input.command(line);
        if (words[0].equals("quit")) {
            quit = true;
            return "bye";
        }
        if (words[0].equals("pick") || words[0].equals("share")) return screens.command(line, this::launch);
        if (words[0].equals("recents")) return removeTask();
        if (words[0].equals("launcher")) {
            // the app's icon: its task comes back to the front, or a new one starts at its launch activity
            if (stack.isEmpty()) launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            else input.front();
            return "ok";
        }
        if (!words[0].equals("instrument") || words.length < 2) return "error unknown command: " + line;
        try {
            @SuppressWarnings("unchecked")
            Function<String[], String> step = (Function<String[], String>) Class.forName(words[1])
                    .getDeclaredConstructor().newInstance();
            String[] args = java.util.Arrays.copyOfRange(words, 2, words.length);
            return "result " + String.valueOf(step.apply(args)).replace('\n', ' ');
        } catch (Exception | Error e) {
            return "error " + e;
        }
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
        if (screens.started(stack.isEmpty() ? null : stack.get(stack.size() - 1), intent)) return;
        input.front();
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
                top.windowFocusChanged(false).pause();
                stack.remove(running);
                stack.add(running);
                running.newIntent(intent);
                running.restart().resume().windowFocusChanged(true);
                top.stop();
            } else {
                running.pause().newIntent(intent).resume();
            }
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            if (top != null) top.windowFocusChanged(false).pause();
            // the window on top has the focus, as on a device
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
            if (controller.get().isFinishing()) {
                // finished in onCreate: never started nor resumed, and the one below comes back
                controller.destroy();
                if (top != null) top.resume().windowFocusChanged(true);
                return;
            }
            controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true);
            if (top != null) top.stop();
            activities.put(name, controller);
            stack.add(controller);
        } catch (ClassNotFoundException e) {
            System.err.println("host: no activity " + name);
        }
    }

    /** A swipe in Recents: the app's task goes, its activities finish, and its running services hear of it. */
    private String removeTask() {
        if (stack.isEmpty()) return "error no task";
        Intent root = stack.get(0).getIntent();
        if (stack.get(stack.size() - 1).get().isResumed()) stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.remove(i);
            controller.get().finish();
            destroy(controller);
        }
        activities.clear();
        // nothing is left behind the launcher to bring back
        input.front();
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) service.get().onTaskRemoved(root);
        return "ok";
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
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
        destroy(controller);
    }

    /** Stops and destroys the activity, and its window leaves the screen, as the system removes it. */
    private static void destroy(ActivityController<? extends Activity> controller) {
        controller.stop().destroy();
        View decor = controller.get().getWindow().peekDecorView();
        if (decor != null && decor.isAttachedToWindow()) controller.get().getWindowManager().removeViewImmediate(decor);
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

    /**
     * The device's AVC encoder (surface input) and decoder, and its MPEG-4 Part 2 decoder: Robolectric's codec, which
     * passes each unit through, found by type and by name, as a device's MediaCodecList lists them; and its AAC codecs.
     */
    public static void avcCodecs() {
        ShadowMediaCodec.CodecConfig passThrough = new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in));
        String[][] codecs = {{"host.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC}, {"host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC},
                {"host.mpeg4.decoder", MediaFormat.MIMETYPE_VIDEO_MPEG4}};
        for (String[] codec : codecs) {
            String name = codec[0];
            boolean encoder = name.endsWith(".encoder");
            boolean avc = codec[1].equals(MediaFormat.MIMETYPE_VIDEO_AVC);
            for (String key : new String[] {name, codec[1]}) {
                if (encoder) ShadowMediaCodec.addEncoder(key, passThrough); else ShadowMediaCodec.addDecoder(key, passThrough);
            }
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                    .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                            .setMediaFormat(MediaFormat.createVideoFormat(codec[1], 1920, 1088))
                            .setIsEncoder(encoder).setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                            .setProfileLevels(avc ? HostMedia.avcProfileLevels() : new MediaCodecInfo.CodecProfileLevel[0])
                            .build()).build());
        }
        HostAac.codecs();
    }

    /**
     * The device's network as its connectivity service reports it: each up eth* interface is an Ethernet network with
     * that interface's addresses.
     */
    public static void ethernet(Context context) throws SocketException {
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || !nic.getName().startsWith("eth")) continue;
            Network network = ShadowNetwork.newInstance(1000 + nic.getIndex());
            LinkProperties link = new LinkProperties();
            link.setInterfaceName(nic.getName());
            for (InterfaceAddress address : nic.getInterfaceAddresses()) {
                link.addLinkAddress(new LinkAddress(address.getAddress(), address.getNetworkPrefixLength()));
            }
            NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
            connectivity.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
            connectivity.setNetworkCapabilities(network, capabilities);
            connectivity.setLinkProperties(network, link);
        }
    }

    /**
     * A Surface made from a SurfaceTexture has a buffer queue behind it, as on a device: Robolectric's native graphics
     * leave it empty (never valid), so here it is the input of an ImageReader that stands for the texture's consumer.
     */
    @Implements(value = Surface.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class TextureSurface extends ShadowNativeSurface {
        private static final Map<Long, SurfaceTexture> TEXTURES = new java.util.concurrent.ConcurrentHashMap<>();
        private static final Map<SurfaceTexture, ImageReader> CONSUMERS = Collections.synchronizedMap(new WeakHashMap<>());

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            ImageReader consumer = ImageReader.newInstance(16, 16, PixelFormat.RGBA_8888, 2);
            CONSUMERS.put(texture, consumer);
            // The new Surface takes the reader's native input over from the reader's own Surface object.
            Surface input = consumer.getSurface();
            long handle = ReflectionHelpers.getField(input, "mNativeObject");
            ReflectionHelpers.setField(input, "mNativeObject", 0L);
            TEXTURES.put(handle, texture);
            return handle;
        }

        /** A frame of this time (ns) was rendered into this Surface. */
        static void rendered(Surface surface, long timeNs) {
            SurfaceTexture texture = surface == null ? null : TEXTURES.get((long) ReflectionHelpers.getField(surface, "mNativeObject"));
            if (texture != null) HostMedia.rendered(texture, timeNs);
        }
    }

    /**
     * A codec renders each output buffer released for display into the Surface it was configured with, timed by the
     * buffer's presentation time or the render time it is given.
     */
    @Implements(value = MediaCodec.class, isInAndroidSdk = false)
    public static class RenderingCodec extends HostAac {
        private volatile Surface output;

        @Implementation(minSdk = 27)
        protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
            output = surface;
            super.native_configure(keys, values, surface, crypto, descrambler, flags);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
            long timeUs = infos[index].presentationTimeUs;
            super.releaseOutputBuffer(index, render);
            if (render) TextureSurface.rendered(output, timeUs * 1000);
        }

        @Implementation
        protected void releaseOutputBuffer(int index, long renderTimestampNs) {
            super.releaseOutputBuffer(index, renderTimestampNs);
            TextureSurface.rendered(output, renderTimestampNs);
        }
    }

    /** Draws the screen, every window on it, into a PNG. */
    private void snapshot(File file) throws IOException {
        if (!up) return;
        Bitmap bitmap = input.screen();
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
