package com.evvevel.host;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The device's screen and input dispatcher, for the start (DeviceHost). The screen is every window that Robolectric's
 * window manager holds, each at its place: the activities' windows in the order of their stack, then the others
 * (dialogs, popups) in the order they were added, system windows (overlays) over the application's. The shell's
 * "input" lines are delivered as a device's input dispatcher delivers them:
 * "input tap X Y" and "input swipe X1 Y1 X2 Y2 [MS]" (pixels of the screen PNG) go to the top touchable window that
 * holds the point, or to a touch-modal window above it, which takes every touch (a dialog, a focusable popup);
 * "input text TEXT" ("%s" is a space) and "input keyevent BACK" go to the top focusable window; HOME sends the
 * app behind the launcher (which shows nothing here but the system windows) until the app starts an activity again.
 */
final class HostInput {
    private final Application app;
    private final List<ActivityController<? extends Activity>> stack;
    /** The activity that HOME sent behind the launcher, until a start brings its task back. */
    private ActivityController<? extends Activity> away;

    HostInput(Application app, List<ActivityController<? extends Activity>> stack) {
        this.app = app;
        this.stack = stack;
    }

    String command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words.length < 2 ? "" : words[1]) {
                case "tap" -> touch(number(words, 2), number(words, 3), number(words, 2), number(words, 3), 0);
                case "swipe" -> touch(number(words, 2), number(words, 3), number(words, 4), number(words, 5),
                        words.length > 6 ? number(words, 6) : 300);
                case "text" -> {
                    String text = line.trim().substring(line.trim().indexOf("text") + 4).trim().replace("%s", " ");
                    for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
                        key(key);
                    }
                }
                case "keyevent" -> keyevent(words.length > 2 ? words[2] : "");
                default -> {
                    return "error usage: input tap X Y | swipe X1 Y1 X2 Y2 [MS] | text TEXT | keyevent BACK|HOME";
                }
            }
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return "error " + e;
        }
        return "ok";
    }

    private static int number(String[] words, int index) {
        return Integer.parseInt(words[index]);
    }

    /** Every shown window, bottom to top. */
    List<View> windows() {
        List<View> roots = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews());
        List<View> windows = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            View decor = controller.get().getWindow().peekDecorView();
            if (decor != null && roots.remove(decor) && away == null) windows.add(decor);
        }
        windows.addAll(roots);
        windows.removeIf(root -> !root.isShown() || root.getWidth() <= 0 || root.getHeight() <= 0);
        // a stable sort: the order above stays within each layer
        windows.sort(Comparator.comparing(root -> params(root).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW));
        return windows;
    }

    private static WindowManager.LayoutParams params(View root) {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    /** Where the window manager puts a window: by its gravity and offsets on the display (0: centred). */
    private Rect place(View root) {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Rect place = new Rect();
        Gravity.apply(params(root).gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, display.widthPixels,
                display.heightPixels), params(root).x, params(root).y, place, root.getLayoutDirection());
        return place;
    }

    /** The screen as the display shows it: black where no window is, dimmed behind a window that asks for it. */
    Bitmap screen() {
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows()) {
            if ((params(root).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(params(root).dimAmount, 0f, 0f, 0f));
            }
            Rect at = place(root);
            // as the device's compositor shows a window: with its alpha, and its view's own scroll (a centred
            // single-line TextView's)
            canvas.saveLayerAlpha(null, Math.round(params(root).alpha * 255));
            canvas.translate(at.left - root.getScrollX(), at.top - root.getScrollY());
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }

    /** A start from the app brings its task back from behind the launcher first. */
    void front() {
        if (away != null && stack.contains(away)) away.restart().resume().windowFocusChanged(true);
        away = null;
    }

    /** One finger down at the first point, moved to the second in [ms] in 16 ms steps, and up there. */
    private void touch(int x1, int y1, int x2, int y2, int ms) {
        List<View> windows = windows();
        View target = null;
        for (int i = windows.size() - 1; i >= 0 && target == null; i--) {
            View root = windows.get(i);
            int flags = params(root).flags;
            if ((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) continue;
            boolean inside = place(root).contains(x1, y1);
            boolean modal = (flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
            if (inside || modal) target = root;
            else if ((flags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0) motion(root, MotionEvent.ACTION_OUTSIDE, 0, 0, SystemClock.uptimeMillis());
        }
        if (target == null) return;
        Rect at = place(target);
        long down = SystemClock.uptimeMillis();
        int steps = Math.max(1, ms / 16);
        motion(target, MotionEvent.ACTION_DOWN, x1 - at.left, y1 - at.top, down);
        for (int step = 1; step <= steps; step++) {
            idle();
            float x = x1 + (x2 - x1) * step / (float) steps - at.left, y = y1 + (y2 - y1) * step / (float) steps - at.top;
            motion(target, step == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, down);
        }
        idle();
    }

    private static void motion(View root, int action, float x, float y, long down) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        root.dispatchTouchEvent(event);
        event.recycle();
    }

    private void keyevent(String name) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new NumberFormatException("no key " + name);
        if (code == KeyEvent.KEYCODE_HOME) {
            // the system takes HOME: the top activity leaves the screen as for the launcher
            if (away == null && !stack.isEmpty()) {
                away = stack.get(stack.size() - 1);
                away.userLeaving().windowFocusChanged(false).pause().stop();
            }
            return;
        }
        long now = SystemClock.uptimeMillis();
        key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        key(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /** A key to the focused window: the top one that takes focus. */
    private void key(KeyEvent event) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            if ((params(windows.get(i)).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) continue;
            windows.get(i).dispatchKeyEvent(event);
            break;
        }
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }
}
