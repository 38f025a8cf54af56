package com.evvevel.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.zalnevia.protocolreceiverdemo.ProtocolRuntime;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home window: hosts the Compose home of FlexGoExperienceController, the inline receiver room and
 * the web-cast panel, and answers the static questions the receiver side asks about it.
 */
public final class MainActivity extends ComponentActivity {
    private static final int OVERLAY_REQUEST = 24324;
    private static final int PERMISSION_REQUEST = 24325;
    private static final DebugCliLedger LEDGER = new DebugCliLedger();
    /** The current home window; set in onCreate and cleared by the same instance in onDestroy. */
    static volatile WeakReference<MainActivity> debugCliActivity = new WeakReference<>(null);
    private static volatile Context application;
    /** Set by a badge tap; the next resume brings the receiving window forward. */
    private static volatile boolean receiverReturn;
    /** Runtime permissions are asked once per process. */
    private static boolean permissionsAsked;

    private final Handler main = new Handler(Looper.getMainLooper());
    /** The controller has no timer of its own; it throttles its own polls and samples. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            controller.refresh();
            main.postDelayed(this, 200L);
        }
    };
    private final PresenterOrientationPolicy orientation = new PresenterOrientationPolicy(
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    /** Last receive-canvas bounds in content pixels; a new inline room starts there. */
    private final Rect pane = new Rect();
    private FlexGoExperienceController controller;
    private InlineReceiverRoom inlineRoom;
    private AlertDialog prompt;
    private boolean resumed;
    /** A share or open from onCreate or onNewIntent: the cast dock takes it only once resumed. */
    private Intent providedIntent;

    // Fields of the full-screen "watch" viewer that ViewerFrameCaptureOwner reads for a debug
    // frame capture. This build has no watch screen, so they keep their idle values.
    final ViewerUiPolicy watchSession = new ViewerUiPolicy();
    boolean watchActive;
    String screen = "home";
    String viewerState = "idle";
    ViewerClient viewer;
    TextureView texture;
    Surface viewerSurface;
    int streamWidth, streamHeight;
    long debugCliWatchId;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (!enter(getIntent())) return;
        debugCliActivity = new WeakReference<>(this);
        controller = FlexGoExperienceController.obtain(this);
        setContentView(controller.view());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (LiveToolsPanel.dismiss(MainActivity.this)
                        || WebCastPanel.dismiss(MainActivity.this)) return;
                if (inlineRoom != null && inlineRoom.mediaOnly()) inlineRoom.back();
                else if (controller.hasFlow()) controller.onBack();
                else if (inlineRoom != null) inlineRoom.back();
                else {
                    // Nothing to step back from: the platform default finishes the window, or
                    // moves a launcher-rooted task back.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
        if (!permissionsAsked) {
            permissionsAsked = true;
            askPermissions();
        }
        providedIntent = getIntent();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (enter(intent) && controller != null) providedIntent = intent;
    }

    /** A video or image that another app shares or opens here becomes the cast source. */
    private void provided(Intent intent) {
        String type = intent.getType();
        Uri uri = Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_STREAM)
                : Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
        if (uri != null && type != null) controller.chooseProvidedResource(
                type.startsWith("video/") ? "VIDEO" : type.startsWith("image/") ? "IMAGE" : type, uri);
    }

    /**
     * An automatic open after an explicit stop is refused and finishes the window; any other open
     * starts the LAN receiver, which nothing else starts.
     */
    private boolean enter(Intent intent) {
        if (!FlexGoApplication.open(this, intent)) {
            finish();
            return false;
        }
        for (String extra : DebugCliIntentPolicy.strippedExtras()) intent.removeExtra(extra);
        FlexGoReceiverService.ensure(this);
        return true;
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        UiRefreshRateHints.apply(this);
        // Creates the web-cast panel, or puts its park back into a replaced content view.
        WebCastPanel.attach(this);
        if (inlineRoom != null) inlineRoom.resume();
        if (receiverReturn) {
            receiverReturn = false;
            if (!MirrorRoom.bringToFront()) MediaContentActivity.bringReceiverToFront();
        }
        updateScreenRequestAvailability();
        if (providedIntent != null) provided(providedIntent);
        providedIntent = null;
        main.post(tick);
    }

    @Override protected void onPause() {
        resumed = false;
        main.removeCallbacks(tick);
        UiRefreshRateHints.clear(this);
        if (inlineRoom != null) inlineRoom.pause();
        MirrorRoom.leaveOverlayPane();
        updateScreenRequestAvailability();
        super.onPause();
    }

    @Override protected void onDestroy() {
        main.removeCallbacks(tick);
        if (prompt != null) prompt.dismiss();
        if (inlineRoom != null) inlineRoom.finish();
        if (controller != null) controller.detach(this);
        WebCastPanel.destroyed(this);
        LiveToolsPanel.destroyed(this);
        if (debugCliActivity.get() == this) debugCliActivity = new WeakReference<>(null);
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (inlineRoom != null) inlineRoom.configurationChanged();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (inlineRoom != null) inlineRoom.leave(true);
    }

    @Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
        super.onPictureInPictureModeChanged(active, configuration);
        if (inlineRoom != null) inlineRoom.mode(active);
        FlexGoApplication.pictureInPicture(this, active);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == OVERLAY_REQUEST) FlexGoApplication.permissionChanged();
        else if (controller != null) controller.activityResult(this, request, result, data);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        LiveToolsPanel.permissionResult(this, request);
        // Miracast waits for the Wi-Fi permission.
        FlexGoReceiverService.refreshWifiDisplay();
        if (request == PERMISSION_REQUEST) askOverlay();
    }

    /** Notifications for the receiver service, Wi-Fi for Miracast, the microphone for live audio. */
    private void askPermissions() {
        List<String> missing = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 33) missing.add(Manifest.permission.POST_NOTIFICATIONS);
        String wifi = ProtocolRuntime.requiredWifiPermission(this);
        if (wifi != null) missing.add(wifi);
        missing.add(Manifest.permission.RECORD_AUDIO);
        missing.removeIf(name -> checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED);
        if (missing.isEmpty()) askOverlay();
        else requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST);
    }

    /**
     * The badge, the receiver windows and raising this window from the background need to draw
     * over other apps, which only the settings screen grants.
     */
    private void askOverlay() {
        if (Settings.canDrawOverlays(this)) return;
        try {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())), OVERLAY_REQUEST);
        } catch (ActivityNotFoundException ignored) {
            // Some TV builds have no such screen.
        }
    }

    private static MainActivity current() { return debugCliActivity.get(); }

    static Context appContext() { return application; }

    static void retainApplicationContext(Context context) {
        application = context.getApplicationContext();
    }

    /** The receiver window is shown or can be raised from the background. */
    static boolean receiverReachable() {
        MainActivity home = current();
        Context app = application;
        return !FlexGoApplication.stopped() && (home != null && !home.isFinishing()
                || app != null && Settings.canDrawOverlays(app));
    }

    /** The home page is on screen and focused, not in picture-in-picture. */
    static boolean receiverHomeForeground() {
        MainActivity home = current();
        return home != null && home.resumed && home.hasWindowFocus() && !home.isFinishing()
                && !home.isInPictureInPictureMode() && home.controller != null
                && home.controller.ownsPage();
    }

    /**
     * Incoming content may open a room: the receiver runs, this device is not sending, and a room
     * can be shown inline or over other apps.
     */
    static boolean mirrorRoomAvailable() {
        MainActivity home = current();
        Context app = application;
        return !FlexGoApplication.stopped() && FlexGoReceiverService.active()
                && (home == null || home.controller == null || home.controller.canReceive())
                && (receiverHomeForeground() || app != null && Settings.canDrawOverlays(app));
    }

    /**
     * A compact arrival within 1.5 s of a small-window request, or the home itself in
     * picture-in-picture or its small window.
     */
    static boolean homeReceivesInSmallWindow() {
        MainActivity home = current();
        return ReceiverSmallWindow.consumeCompactUnderlay() || home != null
                && (home.isInPictureInPictureMode() || home.inlineRoom != null && home.inlineRoom.compact());
    }

    /** Opens the mirror room inside the home page when the home is in front. */
    static boolean attachInlineRoom() {
        MainActivity home = current();
        if (!receiverHomeForeground()) return false;
        if (home.inlineRoom == null) home.inlineRoom = home.newInlineRoom();
        // attach finishes a room it cannot use, which clears inlineRoom again.
        MirrorRoom.attach(home.inlineRoom);
        return home.inlineRoom != null;
    }

    private InlineReceiverRoom newInlineRoom() {
        InlineReceiverRoom room = new InlineReceiverRoom(this);
        if (!pane.isEmpty()) room.homeBounds(pane.left, pane.top, pane.width(), pane.height());
        return room;
    }

    void inlineRoomClosed(InlineReceiverRoom room) {
        if (inlineRoom != room) return;
        inlineRoom = null;
        showReceiverUnderlay(true);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** The home page stays behind an embedded room and is hidden while the room is media-only. */
    void showReceiverUnderlay(boolean visible) {
        View home = controller == null ? null : controller.view();
        if (home != null) home.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /** New content drops the sender flow and closes what covers the home. */
    static void prepareIncomingContent() {
        MainActivity home = current();
        if (home == null) return;
        if (home.controller != null) home.controller.incomingContent();
        WebCastPanel.hideInfo(home);
        if (home.prompt != null) home.prompt.cancel();
    }

    static boolean receivingContentActive() {
        return MediaContentActivity.receivingContentActive() || MirrorRoom.active();
    }

    /** Asks the user whether a viewer may see this screen; anything else declines. */
    static void offerScreenRequest(String viewerId, String viewerName, String address, String ticket) {
        MainActivity home = current();
        if (home == null || !home.resumed || home.prompt != null || home.controller == null
                || !home.controller.canConsiderScreenRequest()) {
            ScreenRequests.answer(viewerId, address, ticket, false, ignored -> {});
            return;
        }
        boolean[] accepted = new boolean[1];
        home.prompt = new AlertDialog.Builder(home)
                .setMessage(FlexGoText.get(home, "screen_request", viewerName))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> accepted[0] = true)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> {
                    home.prompt = null;
                    home.updateScreenRequestAvailability();
                    ScreenRequests.answer(viewerId, address, ticket, accepted[0], winner -> {
                        if (winner != null && home.controller != null) home.controller.shareWithViewer(winner);
                    });
                })
                .show();
        home.updateScreenRequestAvailability();
    }

    void updateScreenRequestAvailability() {
        ScreenRequests.setPromptAvailable(resumed && prompt == null && controller != null
                && controller.canConsiderScreenRequest());
    }

    static void requestReceiverReturn() { receiverReturn = true; }

    String receiveLayout() {
        return getSharedPreferences("home", MODE_PRIVATE).getString("receive_layout", "auto");
    }

    void setReceiveLayout(String layout) {
        getSharedPreferences("home", MODE_PRIVATE).edit().putString("receive_layout", layout).apply();
        if (inlineRoom != null) inlineRoom.layoutPreset(layout);
    }

    /** Bounds of the home receive canvas, in pixels of the content view. */
    void receivePane(int left, int top, int width, int height) {
        pane.set(left, top, left + width, top + height);
        if (inlineRoom != null) {
            inlineRoom.homeBounds(left, top, width, height);
        } else if (resumed) {
            int[] origin = new int[2];
            findViewById(android.R.id.content).getLocationOnScreen(origin);
            Rect screenPane = new Rect(pane);
            screenPane.offset(origin[0], origin[1]);
            MirrorRoom.overlayPane(screenPane, receiveLayout());
        }
    }

    boolean canEditCastDock() {
        return resumed && !isFinishing() && !isInPictureInPictureMode()
                && (inlineRoom == null || !inlineRoom.mediaOnly());
    }

    boolean canShowUpdate() {
        return resumed && hasWindowFocus() && !isFinishing() && !isInPictureInPictureMode()
                && prompt == null && !receivingContentActive();
    }

    /**
     * Hands the capture consent (or the system-capture tier) to ShareService for this
     * coordinator request.
     */
    boolean dispatchExperienceCapture(String owner, long requestId, int resultCode, Intent grant,
            boolean systemGrant) {
        if (!PresenterLiveCoordinator.beginCaptureDispatch(owner, requestId)) return false;
        try {
            ShareService.start(this, owner, requestId, resultCode, grant, systemGrant);
            return true;
        } catch (RuntimeException failed) {
            PresenterLiveCoordinator.captureDispatchFailed(owner, requestId, "SERVICE_START_FAILED");
            return false;
        }
    }

    /** Ends an outside capture the controller adopted, if it is still the running session. */
    boolean stopExperienceCapture(long uiSessionToken) {
        return uiSessionToken > 0L && ShareService.currentUiSessionToken() == uiSessionToken
                && stopService(new Intent(this, ShareService.class));
    }

    boolean experienceAvailable() { return resumed && !isFinishing(); }

    void experienceShowAdvancedDiagnostics() {
        if (!AdvancedDiagnosticsOverlay.show(this)) askOverlay();
    }

    boolean experienceSetOrientation(String value) {
        if (!PresenterOrientationPolicy.valid(value)) return false;
        applyOrientation(orientation.update(true, false, value, getRequestedOrientation()));
        return true;
    }

    void experienceRestoreOrientation() {
        if (orientation.needsRestore()) {
            applyOrientation(orientation.update(false, false, null, getRequestedOrientation()));
        }
    }

    private void applyOrientation(int request) {
        if (request == ViewerOrientationPolicy.NO_CHANGE) return;
        setRequestedOrientation(request);
        orientation.applied(request);
    }

    void experienceNetworkInfo() {
        try {
            startActivity(new Intent(Build.VERSION.SDK_INT >= 29
                    ? Settings.Panel.ACTION_WIFI : Settings.ACTION_WIFI_SETTINGS));
        } catch (ActivityNotFoundException ignored) {
            // No Wi-Fi settings screen on this device.
        }
    }

    /** Main thread only: the watch viewer's measurements, or {} when it is idle. */
    static JSONObject advancedDiagnosticsSnapshot() {
        MainActivity home = current();
        if (Looper.myLooper() != Looper.getMainLooper() || home == null || !home.watchActive
                || home.viewer == null) return new JSONObject();
        try {
            return home.viewer.hudMeasurements(home.texture).put("active", true)
                    .put("width", home.streamWidth).put("height", home.streamHeight);
        } catch (RuntimeException | JSONException ignored) {
            return new JSONObject();
        }
    }

    static DebugCliLedger debugCliLedger() { return LEDGER; }

    /**
     * Shows a full-screen device number: in the attached room when one exists, otherwise in an
     * inline room of the home that is not yet a mirror room host.
     */
    static JSONObject debugRelayIdentityStart(int number, long requestId) {
        try {
            JSONObject shown = MirrorRoom.identify(number, requestId);
            if (shown != null) return shown;
            MainActivity home = current();
            if (home == null || home.isFinishing()) {
                return new JSONObject().put("ok", false).put("state", "ROOM_WINDOW_PENDING");
            }
            boolean created = home.inlineRoom == null;
            if (created) home.inlineRoom = home.newInlineRoom();
            InlineReceiverRoom room = home.inlineRoom;
            JSONObject result = room.identify(number, requestId);
            if (created && !room.identifying()) room.finish();
            return result;
        } catch (JSONException failed) {
            return new JSONObject();
        }
    }

    static JSONObject debugRelayPeerIdentityStart(int number, long requestId) {
        return debugRelayIdentityStart(number, requestId);
    }

    static JSONObject debugRelayIdentityStop(long requestId, String identityEpoch) {
        boolean cleared = MirrorRoom.clearIdentity(requestId, identityEpoch);
        MainActivity home = current();
        InlineReceiverRoom room = home == null ? null : home.inlineRoom;
        // A room the mirror room did not clear is the home's own identity room; it has no members.
        if (!cleared && room != null && room.clearIdentity(requestId, identityEpoch)) {
            cleared = true;
            room.finish();
        }
        try {
            return new JSONObject().put("ok", cleared);
        } catch (JSONException failed) {
            return new JSONObject();
        }
    }

    static JSONObject debugRelayIdentityStatus() {
        try {
            JSONObject status = MirrorRoom.identityStatus();
            MainActivity home = current();
            if (status == null && home != null && home.inlineRoom != null) {
                status = home.inlineRoom.identityStatus();
            }
            return status != null ? status : new JSONObject().put("state", "NOT_IDENTIFYING");
        } catch (JSONException failed) {
            return new JSONObject();
        }
    }
}
