/*
 * Robolectric tests of the launcher path: StartupActivity binds StartupReadyService and forwards
 * to MainActivity, whose home is drawn in Compose. start builds the front, reads the forwarded
 * intent and builds MainActivity, keeping the controller in main so tearDown can take it through
 * pause, stop and destroy. Time moves with idleFor on the main looper, not with sleeps, so delayed
 * tasks run on simulated time. The helpers search the view tree, or the Compose semantics tree,
 * for text and clickable nodes. The tests cover the home text, a slow startup, the stop flag, the
 * overlay badge, the diagnostics overlay and the web cast tile.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The launcher start (StartupActivity, then MainActivity with the Compose home) and its jobs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start so tearDown can end the activity; stays null in tests that never reach the
     * home.
     */
    private ActivityController<MainActivity> main;

    @After public void tearDown() {
        // After tearing down, 300 simulated ms let delayed cleanup run before the next test.
        if (main != null) main.pause().stop().destroy();
        idle(300);
    }

    /**
     * idleFor moves Robolectric's clock ahead by ms and runs each main-looper task that falls due
     * in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As the launcher: the :startup front binds StartupReadyService, then forwards. */
    private MainActivity start() {
        Robolectric.buildActivity(StartupActivity.class).setup();
        // 100 simulated ms let the bind and the forward happen before the started intent is read.
        idle(100);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        // As on a device, the resumed top window has input focus.
        main = Robolectric.buildActivity(MainActivity.class, forward).setup().windowFocusChanged(true);
        // 2.5 simulated seconds let the home's delayed startup work run.
        idle(2_500);
        return main.get();
    }

    @Test public void homeShowsThisDeviceName() {
        MainActivity home = start();
        // The list of texts is the failure message, so a miss shows what the home did display.
        assertTrue(texts(home, false).toString(), texts(home, false).contains(RelayControlServer.deviceName()));
    }

    @Test public void startupFrontOffersSettingsAndRetryWhenTheMainSideIsSlow() {
        // With the service unbindable the front never hears that the main side is ready and never
        // forwards.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, StartupReadyService.class));
        StartupActivity front = Robolectric.buildActivity(StartupActivity.class).setup().get();
        TextView detail = find(front.getWindow().getDecorView(), TextView.class, app.getString(R.string.startup_loading));
        assertNotNull(detail);
        // By 4.6 simulated seconds the text has switched to the slow message and the retry row
        // shows.
        idle(4_600);
        assertEquals(app.getString(R.string.startup_slow), detail.getText().toString());
        Button retry = find(front.getWindow().getDecorView(), Button.class, app.getString(R.string.startup_retry));
        assertTrue(((View) retry.getParent()).isShown());
        assertNotNull(find(front.getWindow().getDecorView(), Button.class, app.getString(R.string.startup_settings)));
        retry.performClick();
        assertEquals(app.getString(R.string.startup_loading), detail.getText().toString());
        // Retry puts the loading text back, hides the row again, and nothing is started.
        assertFalse(((View) retry.getParent()).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test public void afterAnExplicitStopOnlyAManualOpenProceeds() {
        // Removing the task sets the application's stopped flag, as the next assertion checks.
        Robolectric.buildService(FlexGoReceiverService.class).get().onTaskRemoved(new Intent());
        idle(10);
        assertTrue(FlexGoApplication.stopped());
        Intent automatic = new Intent(app, MainActivity.class).putExtra(FlexGoApplication.AUTOMATIC_WINDOW, true);
        // An intent marked with AUTOMATIC_WINDOW is refused while stopped, and the flag stays set.
        ActivityController<MainActivity> refused = Robolectric.buildActivity(MainActivity.class, automatic).create();
        assertTrue(refused.get().isFinishing());
        refused.destroy();
        assertTrue(FlexGoApplication.stopped());
        // Opening through the launcher path proceeds and clears the flag.
        MainActivity home = start();
        assertFalse(home.isFinishing());
        assertFalse(FlexGoApplication.stopped());
    }

    @Test public void backgroundBadgeShowsAndItsTapBringsTheHomeBack() {
        // The overlay permission is needed for the background badge window.
        ShadowSettings.setCanDrawOverlays(true);
        start();
        main.pause().stop();
        idle(300);
        assertTrue(FlexGoApplication.snapshot().toString(),
                FlexGoApplication.snapshot().optJSONObject("badge").optBoolean("attached"));
        WindowManager windows = app.getSystemService(WindowManager.class);
        TextView badge = null;
        // Searches the views added to the WindowManager for a TextView showing the device name;
        // the last match is kept.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof TextView label && RelayControlServer.deviceName().contentEquals(label.getText())) badge = label;
        }
        assertNotNull(badge);
        // Clears earlier intents so the next one read is the one the badge tap starts.
        shadowOf(app).clearNextStartedActivities();
        badge.performClick();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Brings the activity back to resumed, so tearDown's pause and stop follow in lifecycle
        // order.
        main.start().resume();
    }

    @Test public void fiveBrandTapsOpenAdvancedDiagnostics() {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity home = start();
        // Each of the five taps goes to the first merged clickable node whose text contains the
        // device name.
        for (int tap = 0; tap < 5; tap++) click(home, RelayControlServer.deviceName());
        idle(100);
        assertTrue(AdvancedDiagnosticsOverlay.isVisible());
        // Hides the overlay so its visibility does not carry into a later test.
        AdvancedDiagnosticsOverlay.hide();
    }

    @Test public void webCastPageStreamBecomesATile() throws Exception {
        MainActivity home = start();
        View content = home.findViewById(android.R.id.content);
        WebView web = find(content, WebView.class, null);
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith("https://cast.example/receiver#embed=tile&name="));
        // The page object is reached by reflection from its registered JavaScript name;
        // setAccessible lets update be called even if that class is not public.
        Object page = shadowOf(web).getJavascriptInterface("MuplexWebCast");
        Method update = page.getClass().getMethod("update", String.class);
        update.setAccessible(true);
        update.invoke(page, "{\"event\":\"registered\",\"code\":\"4821\"}");
        assertEquals("4821", WebCastPanel.code());
        // The request event puts an Accept button on screen; tapping it evaluates the decision
        // callback with the request id and true.
        update.invoke(page, "{\"event\":\"request\",\"id\":\"s1\",\"pin\":\"123\",\"name\":\"Laptop\"}");
        idle(100);
        find(content, Button.class, "Accept").performClick();
        assertEquals("window.webCastDecision?.(\"s1\",true)", shadowOf(web).getLastEvaluatedJavascript());
        update.invoke(page, "{\"event\":\"allowed\",\"id\":\"s1\"}");
        // A playing event with its size marks content as being received and puts the WebView
        // inside a RoomGrid tile.
        update.invoke(page, "{\"event\":\"playing\",\"id\":\"s1\",\"width\":1280,\"height\":720}");
        idle(100);
        assertTrue(MainActivity.receivingContentActive());
        View parent = web;
        while (parent != null && !(parent instanceof RoomGrid)) parent = parent.getParent() instanceof View up ? up : null;
        assertNotNull("the page's WebView is not in a room tile", parent);
        // The idle event ends receiving again.
        update.invoke(page, "{\"event\":\"idle\",\"id\":\"s1\"}");
        idle(100);
        assertFalse(MainActivity.receivingContentActive());
    }

    /** Views of a type, optionally with the given text, depth first. */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // A null text matches any view of the type; otherwise the view must be a TextView whose
        // text equals it. The first match in depth-first order is returned, or null.
        if (type.isInstance(view) && (text == null
                || view instanceof TextView label && text.contentEquals(label.getText()))) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * In the merged tree a clickable node carries its children's text, which click relies on;
     * texts(home, false) reads the unmerged tree.
     */
    private static List<SemanticsNode> nodes(MainActivity home, boolean merged) {
        ViewRootForTest root = compose(home.getWindow().getDecorView());
        List<SemanticsNode> out = new ArrayList<>();
        collect(merged ? root.getSemanticsOwner().getRootSemanticsNode()
                : root.getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
        return out;
    }

    /**
     * Returns the first Compose host view found depth first, or null.
     */
    private static ViewRootForTest compose(View view) {
        if (view instanceof ViewRootForTest root) return root;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                ViewRootForTest found = compose(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Adds the node before its children, so the list is in depth-first pre-order.
     */
    private static void collect(SemanticsNode node, List<SemanticsNode> out) {
        out.add(node);
        for (SemanticsNode child : node.getChildren()) collect(child, out);
    }

    /**
     * Nodes without a text property give an empty string; a text with several parts is joined in
     * order.
     */
    private static String text(SemanticsNode node) {
        List<AnnotatedString> text = node.getConfig().getOrElseNullable(SemanticsProperties.INSTANCE.getText(), () -> null);
        StringBuilder out = new StringBuilder();
        if (text != null) for (AnnotatedString part : text) out.append(part.getText());
        return out.toString();
    }

    private static List<String> texts(MainActivity home, boolean merged) {
        List<String> out = new ArrayList<>();
        for (SemanticsNode node : nodes(home, merged)) out.add(text(node));
        return out;
    }

    /**
     * Taps only the first merged node whose text contains the label and that has a click action,
     * then idles 50 ms. If none matches, the error lists every merged text.
     */
    private static void click(MainActivity home, String label) {
        for (SemanticsNode node : nodes(home, true)) {
            if (text(node).contains(label) && node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick())) {
                node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                idle(50);
                return;
            }
        }
        throw new AssertionError("no clickable " + label + " in " + texts(home, true));
    }
}
