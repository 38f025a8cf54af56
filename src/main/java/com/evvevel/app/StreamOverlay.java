/*
 * Shows a floating overlay window, added through WindowManager as an application overlay, with
 * frame rate, bitrate and audience count read from ShareService's static fields. All view work
 * happens on the main thread, and show and hide repost themselves when called from another thread.
 * A static owner keeps one instance attached across the process: showing a new one hides the last,
 * and only the owner publishes the visible and expanded flags. After attaching, a once-a-second
 * refresh runnable updates the readings and hides the panel when the service stops or overlay
 * permission is revoked. Inset, size, configuration and drag events all end in constrain followed
 * by updateWindow, which keeps the panel on screen.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Floating overlay that shows the stream readings published by ShareService.
 */
public final class StreamOverlay {
	private static final String TAG = "FlexGoOverlay";

	/** One process-wide projection owner and presentation state. */
	private static StreamOverlay owner;
	/**
	 * Written only by the owning instance and volatile so other threads can read them; clearViews
	 * resets them only when this instance is the owner.
	 */
	public static volatile boolean visible;
	public static volatile boolean expanded;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final WindowManager windows;
	/**
	 * Volatile because destroy may run on any thread, while show and the refresh runnable read the
	 * flag on the main thread.
	 */
	private volatile boolean destroyed;
	private LinearLayout panel;
	private LinearLayout titleRow;
	private LinearLayout readings;
	private TextView title;
	private TextView close;
	private TextView fps;
	private TextView rate;
	private TextView audience;
	private WindowManager.LayoutParams layout;
	/**
	 * Local expanded state that drives title text, visibility and width; it is reset to true each
	 * time show builds the panel.
	 */
	private boolean open;
	/**
	 * System window insets recorded by the panel's insets listener; constrain and resize keep the
	 * panel inside them.
	 */
	private int insetLeft;
	private int insetTop;
	private int insetRight;
	private int insetBottom;
	/**
	 * Time of the last readings update; 0 means none yet and skips the throttle.
	 */
	private long lastReadingAt;

	public StreamOverlay(Context context) {
		this.context = context.getApplicationContext();
		windows = this.context.getSystemService(WindowManager.class);
	}

	/**
	 * Off the main thread this reposts itself and returns false. Returns false
	 * when the overlay cannot be shown.
	 */
	public boolean show() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(this::show);
			return false;
		}
		if (destroyed || !ShareService.running
				|| !Settings.canDrawOverlays(context)
				|| windows == null) return false;
		// A panel that already exists means the overlay is attached, so showing again is a
		// successful no-op.
		if (panel != null) return true;
		// Hands ownership over by detaching whichever other instance currently shows its panel.
		if (owner != null && owner != this) owner.hide();
		open = true;
		panel = new LinearLayout(context) {
			@Override protected void onConfigurationChanged(Configuration newConfig) {
				super.onConfigurationChanged(newConfig);
				// Deferred so the hierarchy is refreshed with the new resources;
				// skipped once this panel has been replaced or cleared.
				post(() -> {
					// A stale callback from a panel that was hidden or replaced must not touch the
					// current views.
					if (panel != this) return;
					FlexGoText.refresh(panel);
					applyExpansion();
					resize();
					constrain();
					updateWindow();
				});
			}
		};
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(dp(12), dp(4), dp(4), dp(4));
		panel.setBackground(background());
		panel.setElevation(dp(5));
		panel.setOnApplyWindowInsetsListener((v, insets) -> {
			insetLeft = insets.getSystemWindowInsetLeft();
			insetTop = insets.getSystemWindowInsetTop();
			insetRight = insets.getSystemWindowInsetRight();
			insetBottom = insets.getSystemWindowInsetBottom();
			// Insets are stored at once but applied in a later main-thread step, and only if this
			// view is still the current panel.
			main.post(() -> {
				if (panel == v) {
					constrain();
					updateWindow();
				}
			});
			return insets;
		});
		panel.addOnLayoutChangeListener((v, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			WindowManager.LayoutParams params = layout;
			// Reacts only to size changes, and pushes a window update only when clamping actually
			// moved the panel.
			if (params == null
					|| right - left == oldRight - oldLeft
					&& bottom - top == oldBottom - oldTop) return;
			int oldX = params.x;
			int oldY = params.y;
			constrain();
			if (params.x != oldX || params.y != oldY) updateWindow();
		});

		titleRow = new LinearLayout(context);
		titleRow.setGravity(Gravity.CENTER_VERTICAL);
		title = label("Muplex  ›", 13, 0xffecf8f3, true);
		title.setGravity(Gravity.CENTER_VERTICAL);
		FlexGoText.describe(title, "expand_statistics");
		title.setOnClickListener(v -> toggle());
		titleRow.addView(title, new LinearLayout.LayoutParams(
				0, dp(40), 1));
		// DragHandle consumes touches on the title, so its click comes from performClick on a tap
		// that never passed the touch slop.
		title.setOnTouchListener(new DragHandle());
		close = label("×", 22, 0xffb9ccc7, false);
		close.setGravity(Gravity.CENTER);
		FlexGoText.describe(close, "hide_overlay");
		close.setOnClickListener(v -> hide());
		titleRow.addView(close, new LinearLayout.LayoutParams(
				dp(40), dp(40)));
		panel.addView(titleRow, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		readings = new LinearLayout(context);
		readings.setPadding(0, dp(3), dp(8), dp(9));
		fps = reading("FPS");
		rate = reading("Mbps");
		audience = reading(null);
		panel.addView(readings, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// The window takes no key focus and, being non-touch-modal, lets touches outside the panel
		// reach the windows behind it.
		layout = new WindowManager.LayoutParams(
				dp(252),
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		layout.gravity = Gravity.TOP | Gravity.LEFT;
		layout.x = dp(12);
		layout.y = dp(72);
		// Builds the expanded state and fills the readings before attaching, so the first frame is
		// complete.
		applyExpansion();
		resize();
		refreshReadings();
		try {
			windows.addView(panel, layout);
			owner = this;
			visible = true;
			expanded = true;
			// Asks for insets so the listener can clamp the starting position.
			panel.requestApplyInsets();
			main.postDelayed(refresh, 1000);
			Log.i(TAG, "shown expanded; full-display projection includes overlay");
			return true;
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot attach overlay", e);
			// The panel was never attached, so the partial views are just dropped.
			clearViews();
			return false;
		}
	}

	/** Removes this instance's panel; it can be shown again unless destroyed. */
	public void hide() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(this::hide);
			return;
		}
		// Stops the refresh loop before detaching so it cannot act on a removed panel.
		main.removeCallbacks(refresh);
		if (panel != null) {
			try {
				windows.removeViewImmediate(panel);
			} catch (RuntimeException e) {
				Log.w(TAG, "overlay already detached", e);
			}
		}
		clearViews();
	}

	public void destroy() {
		destroyed = true;
		hide();
	}

	private void toggle() {
		if (panel == null) return;
		open = !open;
		expanded = open;
		applyExpansion();
		resize();
		if (open) refreshReadings();
		// Clamping is posted to the panel so it runs after the panel's next layout, when the new
		// height is known.
		panel.post(() -> {
			constrain();
			updateWindow();
		});
	}

	private void applyExpansion() {
		title.setText(open ? "Muplex  ‹" : "Muplex  ›");
		FlexGoText.describe(title, open ? "collapse_statistics" : "expand_statistics");
		readings.setVisibility(open ? View.VISIBLE : View.GONE);
		close.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	/**
	 * Sets the window width to 252dp expanded or 104dp collapsed, capped at the screen width minus
	 * insets and 16dp, but never below 88dp. For example, with density 3, a 600px screen and no
	 * insets, the cap is 552px, so the expanded width becomes 552px.
	 */
	private void resize() {
		if (layout == null) return;
		int screenWidth = displayWidth();
		int maximum = screenWidth - insetLeft - insetRight - dp(16);
		layout.width = Math.max(dp(88), Math.min(dp(open ? 252 : 104), maximum));
	}

	/** Updates the readings at most once a second. */
	private void refreshReadings() {
		long now = SystemClock.elapsedRealtime();
		if (lastReadingAt != 0 && now - lastReadingAt < 1000) return;
		lastReadingAt = now;
		// With no frames sent yet, rate and FPS show a dash; negative values are clamped to zero.
		// A rate of 2500 kbps shows as "2.50".
		boolean live = ShareService.sentFrames > 0;
		replace(fps, live ? String.format(Locale.US, "%.0f",
				Math.max(0f, ShareService.outputFps)) : "—");
		replace(rate, live ? String.format(Locale.US, "%.2f",
				Math.max(0, ShareService.measuredWireKbps) / 1000f) : "—");
		replace(audience, Integer.toString(ShareService.audienceCountForDisplay()));
	}

	/**
	 * Adds an equal-weight column holding an auto-sized value (12 to 20sp) above a caption, and
	 * returns the value view. A null caption takes its text from the "devices" key.
	 */
	private TextView reading(String caption) {
		LinearLayout column = new LinearLayout(context);
		column.setOrientation(LinearLayout.VERTICAL);
		TextView value = label("—", 20, Color.WHITE, true);
		value.setSingleLine(true);
		value.setAutoSizeTextTypeUniformWithConfiguration(12, 20, 1,
				TypedValue.COMPLEX_UNIT_SP);
		column.addView(value, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dp(28)));
		TextView metric = label(caption, 10, 0xffb9ccc7, false);
		if (caption == null) FlexGoText.bind(metric, "devices");
		metric.setSingleLine(true);
		column.addView(metric, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		readings.addView(column, new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return value;
	}

	/** Keeps the complete collapsed or expanded panel inside safe system bounds. */
	private void constrain() {
		WindowManager.LayoutParams params = layout;
		if (params == null || panel == null) return;
		// Uses the explicit width set by resize when positive, otherwise the measured width.
		int panelWidth = params.width > 0 ? params.width : panel.getWidth();
		int panelHeight = panel.getHeight();
		params.x = Math.max(insetLeft, Math.min(params.x,
				displayWidth() - insetRight - panelWidth));
		// A 44dp minimum height keeps the collapsed title row on screen even before the panel has
		// been measured. For example, x = 500 on a 1080px display with a 756px panel and no insets
		// clamps to 324.
		params.y = Math.max(insetTop, Math.min(params.y,
				displayHeight() - insetBottom - Math.max(panelHeight, dp(44))));
	}

	private void updateWindow() {
		// Skips the update while the panel is not attached; a failed update hides the overlay.
		if (panel == null || !panel.isAttachedToWindow()) return;
		try {
			windows.updateViewLayout(panel, layout);
		} catch (RuntimeException e) {
			Log.w(TAG, "cannot update overlay", e);
			hide();
		}
	}

	private int displayWidth() {
		// From Android R the maximum window bounds are used; older releases fall back to the
		// display metrics.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windows != null)
			return windows.getMaximumWindowMetrics().getBounds().width();
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	private int displayHeight() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && windows != null)
			return windows.getMaximumWindowMetrics().getBounds().height();
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	private void clearViews() {
		if (owner == this) {
			owner = null;
			visible = false;
			expanded = false;
		}
		panel = null;
		titleRow = null;
		readings = null;
		title = null;
		close = null;
		fps = null;
		rate = null;
		audience = null;
		layout = null;
		lastReadingAt = 0;
	}

	/** Moves only after the touch slop, preserving a tap for expansion. */
	private final class DragHandle implements View.OnTouchListener {
		private final int slop = ViewConfiguration.get(context).getScaledTouchSlop();
		private int startX;
		private int startY;
		private float downX;
		private float downY;
		private boolean dragging;

		@Override public boolean onTouch(View view, MotionEvent event) {
			// Ignores touches once the panel has been cleared.
			if (layout == null) return false;
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startX = layout.x;
					startY = layout.y;
					downX = event.getRawX();
					downY = event.getRawY();
					dragging = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downX;
					float dy = event.getRawY() - downY;
					// Compares squared distances to avoid a square root. Once set, dragging stays
					// true until the next down event.
					if (dx * dx + dy * dy > slop * slop) dragging = true;
					if (dragging) {
						// Offsets are taken from the raw positions recorded at the down event, so
						// moving the window does not distort the delta.
						layout.x = startX + Math.round(dx);
						layout.y = startY + Math.round(dy);
						constrain();
						updateWindow();
					}
					return true;
				case MotionEvent.ACTION_UP:
					if (!dragging) view.performClick();
					return true;
				// A cancelled gesture neither clicks nor moves the panel.
				case MotionEvent.ACTION_CANCEL:
					return true;
				default:
					return false;
			}
		}
	}

	private TextView label(String text, int sizeSp, int color, boolean medium) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		if (medium)
			view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return view;
	}

	private GradientDrawable background() {
		GradientDrawable d = new GradientDrawable();
		d.setColor(0xf5223934);
		d.setCornerRadius(dp(16));
		d.setStroke(dp(1), 0xff416458);
		return d;
	}

	private static void replace(TextView view, String value) {
		// Tolerates views already cleared by hide and skips setText when the text is unchanged.
		if (view != null && !value.contentEquals(view.getText()))
			view.setText(value);
	}

	private int dp(float value) {
		return Math.round(value * context.getResources().getDisplayMetrics().density);
	}

	private final Runnable refresh = new Runnable() {
		@Override public void run() {
			// Ends the loop without reposting once the panel is gone or the instance is destroyed.
			if (destroyed || panel == null) return;
			if (!ShareService.running || !Settings.canDrawOverlays(context)) {
				hide();
				return;
			}
			// Collapsed panels skip the update but keep polling, so the service and permission
			// checks still run.
			if (open) refreshReadings();
			main.postDelayed(this, 1000);
		}
	};
}
