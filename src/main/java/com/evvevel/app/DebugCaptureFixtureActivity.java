/*
 * Defines a nine-cell color card view with a corner marker whose color follows a revision counter,
 * and reports fixture state and on-screen geometry through dump as one JSON line. onCreate
 * finishes the activity right after super. Shared fields such as state, revision and card are read
 * by both the tick runnable and dump. Cell rectangles and sample points are reported only when a
 * card view exists.
 */
package com.evvevel.app;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DEBUG-only color capture fixture: a nine-cell color card with an upper-left
 * revision marker that alternates black and white.
 */
public final class DebugCaptureFixtureActivity extends Activity {
    /**
     * Main-looper handler used by tick to repost itself; onStop and onDestroy remove all its
     * callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private String nonce = "";
    private String state = "starting";
    private long startedMs, deadlineMs;
    /**
     * Parity picks the marker color: even gives black, odd gives white.
     */
    private int revision;
    private CardView card;

    private final Runnable finishAtDeadline = () -> finish();
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once state leaves active or no card exists, which ends the
            // one-second chain.
            if (!"active".equals(state) || card == null) return;
            revision++;
            // Invalidate only the marker area.
            card.invalidate(0, 0, card.markerSize(), card.markerSize());
            // Reposting every 1000 ms gives the period that dump reports as revision_period_ms.
            main.postDelayed(this, 1000L);
        }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes immediately on creation.
        finish();
    }

    @Override protected void onStop() {
        // State changes first, so any later tick returns without work.
        state = "stopped";
        main.removeCallbacksAndMessages(null);
        // Stops holding the screen awake once the fixture is no longer visible.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onStop();
        // A stop that is not already part of finishing ends the activity.
        if (!isFinishing()) finish();
    }

    @Override protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Any exception is caught and printed as a quoted error line, so dump itself does not throw.
     */
    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        try {
            JSONObject root = new JSONObject()
                    .put("schema", "evvevel-capture-fixture/1").put("debug_only", true)
                    .put("state", state).put("nonce", nonce)
                    .put("color_contract", "sRGB Color-int opaque Canvas paint; not measured panel RGB")
                    .put("requested_color_mode", "default")
                    .put("actual_color_mode", getWindow().getColorMode())
                    .put("wide_color_gamut_supported", Build.VERSION.SDK_INT >= 27)
                    .put("wide_color_gamut", Build.VERSION.SDK_INT >= 27
                            ? getWindow().isWideColorGamut() : JSONObject.NULL)
                    .put("display_wide_color_gamut", getWindowManager().getDefaultDisplay().isWideColorGamut())
                    .put("started_elapsed_ms", startedMs).put("deadline_elapsed_ms", deadlineMs)
                    .put("dump_elapsed_ms", SystemClock.elapsedRealtime())
                    .put("revision", revision)
                    .put("revision_period_ms", 1000)
                    .put("capture", false).put("encoder", false);
            Rect bounds = new Rect();
            // API 30+ uses the current window metrics; older versions use the full real display
            // size.
            if (Build.VERSION.SDK_INT >= 30) bounds.set(getWindowManager().getCurrentWindowMetrics().getBounds());
            else { DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                bounds.set(0, 0, metrics.widthPixels, metrics.heightPixels); }
            root.put("window_bounds_screen", rect(bounds));
            // Display size is read separately from window bounds, so the two can differ on API
            // 30+.
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            root.put("display_width", metrics.widthPixels).put("display_height", metrics.heightPixels);

            JSONArray cells = new JSONArray();
            if (card != null) {
                // Screen offset of the card, added to every view-local edge so all reported rects
                // use screen coordinates.
                int[] at = new int[2]; card.getLocationOnScreen(at);
                int width = card.getWidth(), height = card.getHeight();
                root.put("view_rect_screen", rect(new Rect(
                        at[0], at[1], at[0] + width, at[1] + height)));
                root.put("revision_rect_screen", rect(new Rect(
                        at[0], at[1], at[0] + card.markerSize(), at[1] + card.markerSize())));
                // Row-major order: e.g. index 5 gives row 1, column 2.
                for (int index = 0; index < 9; index++) {
                    int row = index / 3, column = index % 3;
                    int color = CaptureColorPattern.COLORS[index];
                    Rect rect = new Rect(at[0] + CaptureColorPattern.edge(width, column),
                            at[1] + CaptureColorPattern.edge(height, row),
                            at[0] + CaptureColorPattern.edge(width, column + 1),
                            at[1] + CaptureColorPattern.edge(height, row + 1));
                    // The vertical sample point is the middle of each third: height 600 with row 1
                    // gives (1*2+1)*600/6 = 300. argb is masked into a long so opaque colors stay
                    // positive, and alpha in rgba is always 255.
                    cells.put(new JSONObject()
                            .put("name", CaptureColorPattern.NAMES[index])
                            .put("row", row).put("column", column).put("rect_screen", rect(rect))
                            // Horizontal sample point comes from CaptureColorPattern.sampleX.
                            .put("center_screen", new JSONArray(new int[]{
                                    at[0] + CaptureColorPattern.sampleX(0, width, column),
                                    at[1] + ((row * 2) + 1) * height / 6}))
                            .put("argb", color & 0xFFFFFFFFL)
                            .put("rgba", new JSONArray(new int[]{
                                    (color >> 16) & 255, (color >> 8) & 255, color & 255, 255})));
                }
            }
            root.put("cells", cells);
            writer.println("FlexGo capture_fixture " + root);
        } catch (Exception e) {
            writer.println("FlexGo capture_fixture_error " + JSONObject.quote(e.toString()));
        }
    }

    private static JSONArray rect(Rect rect) throws JSONException {
        // Order is left, top, right, bottom.
        return new JSONArray(new int[]{rect.left, rect.top, rect.right, rect.bottom});
    }

    private final class CardView extends View {
        private final Paint paint = new Paint();
        CardView() { super(DebugCaptureFixtureActivity.this);
            setContentDescription("\u516c\u5f00\u56fa\u5b9a\u4e5d\u683c\u8272\u5361");
            // Anti-aliasing is off so cell edges keep exact colors without blended pixels.
            paint.setAntiAlias(false); }

        int markerSize() {
            // One twelfth of the shorter side, clamped to 1..12: 600x300 gives 25, clamped to 12;
            // 60x30 gives 2.
            return Math.max(1, Math.min(12, Math.min(getWidth(), getHeight()) / 12)); }

        @Override protected void onDraw(Canvas canvas) {
            // Uses the same CaptureColorPattern edges as dump, so the reported rects match the
            // painted cells.
            for (int index = 0; index < 9; index++) {
                int row = index / 3, column = index % 3;
                paint.setColor(CaptureColorPattern.COLORS[index]);
                canvas.drawRect(CaptureColorPattern.edge(getWidth(), column),
                        CaptureColorPattern.edge(getHeight(), row),
                        CaptureColorPattern.edge(getWidth(), column + 1),
                        CaptureColorPattern.edge(getHeight(), row + 1), paint);
            }
            // Upper-left revision marker alternates black and white.
            paint.setColor((revision & 1) == 0 ? Color.BLACK : Color.WHITE);
            // Drawn last so the marker covers the corner of the first cell.
            canvas.drawRect(0, 0, markerSize(), markerSize(), paint);
        }
    }
}
