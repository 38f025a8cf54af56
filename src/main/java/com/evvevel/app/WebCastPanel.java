/*
 * Runs a hidden WebView that loads the cast receiver page and exchanges JSON events with it
 * through a JavaScript bridge. There is one panel per activity, held in the static current field.
 * The page's events set the pairing code, open a request popover with accept and decline, and
 * start a WebStream that moves the WebView into a mirror tile. Java answers the page by calling
 * optional window functions through evaluateJavascript. Load failures and renderer crashes reset
 * the session and reconnect after a delay.
 */
package com.evvevel.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalnevia.protocolreceiverdemo.ProtocolRuntime;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class WebCastPanel {
	/**
	 * receiverPage and the request filter compare substring(8), which is the host left after the
	 * eight-character scheme prefix.
	 */
	private static final String ORIGIN = "https://cast.example";
	private static WebCastPanel current;
	private final MainActivity activity;
	private final FrameLayout park;
	private WebView web;
	private WebCastPopover popup;
	private WebStream stream;
	/**
	 * A non-empty pending marks a request popover that is waiting for a decision; registeredName
	 * is the device name the page was last loaded with.
	 */
	private String pending = "", sender = "", code = "", registeredName = "";
	/**
	 * null forces the next publishState to push the busy flag even when it has not changed.
	 */
	private Boolean lastBusy;
	private boolean disposed, overlay;
	/**
	 * The anchor coordinates are in screen space and stay -1 until anchor is called; retryMs is
	 * the current reload backoff.
	 */
	private int anchorRight = -1, anchorBottom = -1, retryMs = 2_000;

	private WebCastPanel(MainActivity activity) {
		this.activity = activity;
		park = new FrameLayout(activity);
		// Zero alpha and hidden accessibility keep the parked WebView attached and running without
		// it being visible.
		park.setAlpha(0f);
		park.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		attachPark();
		connect();
	}

	/**
	 * The same activity only re-parents the park frame, for example after its content view
	 * changes; a different activity disposes the old panel first.
	 */
	static void attach(MainActivity activity) {
		if (current != null && current.activity == activity)
			current.attachPark();
		else {
			if (current != null) current.dispose();
			current = new WebCastPanel(activity);
		}
	}

	private void attachPark() {
		var content = (FrameLayout)activity.findViewById(android.R.id.content);
		if (park.getParent() != content) {
			detach(park);
			content.addView(park, new FrameLayout.LayoutParams(1, 1));
		}
		// A popup that has dropped out of the content view is put back only while a request is
		// pending; an info popup is discarded instead.
		if (popup != null && !overlay && popup.getParent() == null) {
			if (pending.isEmpty()) removePopup();
			else content.addView(popup, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	static String code() {
		if (current == null) return "";
		// Refreshing state here can reload the page and clear the code when the device name has
		// changed.
		current.publishState();
		return current.code;
	}

	static void open(MainActivity activity) {
		attach(activity);
		var panel = current;
		if (panel.pending.isEmpty() && panel.popup == null)
			panel.show(new WebCastPopover(activity, panel.code, panel::closeInfo),
				false);
	}

	/**
	 * Example: a view at screen (100, 50) with insets (20, 40) stores (120, 90); positionPopup
	 * then subtracts the content view's screen position.
	 */
	static void anchor(MainActivity activity, View view, int xInset, int yInset) {
		if (current == null || current.activity != activity || !view.isAttachedToWindow())
			return;
		var position = new int[2];
		view.getLocationOnScreen(position);
		current.anchorRight = position[0] + xInset;
		current.anchorBottom = position[1] + yInset;
		current.positionPopup();
	}

	/**
	 * Returns true when a popup was handled: an info popup is closed and a pending request is
	 * declined.
	 */
	static boolean dismiss(MainActivity activity) {
		if (current == null || current.activity != activity || current.popup == null)
			return false;
		if (current.pending.isEmpty()) current.closeInfo();
		else current.decision(false);
		return true;
	}

	static void hideInfo(MainActivity activity) {
		if (current != null && current.activity == activity && current.pending.isEmpty())
			current.removePopup();
	}

	static void destroyed(MainActivity activity) {
		if (current != null && current.activity == activity) {
			current.dispose();
			current = null;
		}
	}

	private void publishState() {
		if (web == null || disposed) return;
		// Reloads only when idle, meaning no stream and no pending request, so a rename never
		// interrupts a session.
		if (stream == null && pending.isEmpty()
			&& !registeredName.equals(FlexGoDeviceIdentity.name(activity))) {
			navigate();
			return;
		}
		var busy = RelayControlServer.wallBusy();
		if (lastBusy == null || lastBusy != busy) {
			lastBusy = busy;
			script("window.webCastSetBusy?.(" + busy + ")");
		}
	}

	private void navigate() {
		registeredName = FlexGoDeviceIdentity.name(activity);
		// The code is cleared so that only a new registered event from the reloaded page sets it
		// again.
		setCode("");
		lastBusy = null;
		web.loadUrl(ORIGIN + "/receiver#embed=tile&name="
			+ Uri.encode(registeredName) + "&instance="
			+ FlexGoDeviceIdentity.installId(activity));
	}

	private static void detach(View view) {
		var parent = view.getParent();
		if (parent instanceof ViewGroup group) group.removeView(view);
	}

	private void parkWeb() {
		if (web != null && web.getParent() != park) {
			detach(web);
			park.addView(web, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	private boolean receiverPage(Uri uri) {
		return "https".equals(uri.getScheme())
			&& ORIGIN.substring(8).equals(uri.getEncodedAuthority())
			&& "/receiver".equals(uri.getPath());
	}

	private void script(String code) {
		if (web != null && !disposed) web.evaluateJavascript(code, null);
	}

	private void decision(boolean accept) {
		if (pending.isEmpty()) return;
		// Buttons stay disabled until the page answers; a retryDecision event re-enables them.
		if (popup != null) popup.decisionEnabled(false);
		script("window.webCastDecision?.(" + JSONObject.quote(pending) + "," + accept + ")");
	}

	private void endWeb(String session) {
		script("window.webCastEnd?.(" + JSONObject.quote(session) + ")");
	}

	private void connect() {
		var child = new WebView(activity);
		web = child;
		child.setBackgroundColor(Color.TRANSPARENT);
		var settings = child.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setAllowContentAccess(false);
		settings.setMediaPlaybackRequiresUserGesture(false);
		child.setWebViewClient(new WebViewClient() {
			// Only the receiver page may load in the main frame; requests to
			// other hosts are refused.
			@Override public boolean shouldOverrideUrlLoading(
				WebView view, WebResourceRequest request) {
				// Returning true cancels any main-frame navigation that is not the receiver page.
				return !receiverPage(request.getUrl());
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(
				WebView view, WebResourceRequest request) {
				var uri = request.getUrl();
				// Requests to the receiver's own host pass through (null lets the WebView load
				// them); any other request receives a 403 response.
				if ("https".equals(uri.getScheme())
					&& ORIGIN.substring(8).equals(uri.getEncodedAuthority()))
					return null;
				return new WebResourceResponse("text/plain", "utf-8", 403,
					"Forbidden", Collections.emptyMap(), null);
			}

			// Retry any main-frame failure with backoff.
			@Override public void onReceivedError(WebView view,
				WebResourceRequest request, WebResourceError error) {
				if (request.isForMainFrame() && view == web) retryPage(view);
			}

			@Override public void onReceivedHttpError(WebView view,
				WebResourceRequest request, WebResourceResponse response) {
				if (request.isForMainFrame() && view == web
					&& response.getStatusCode() >= 500) retryPage(view);
			}

			// After a renderer crash, recreate the WebView and reconnect.
			@Override public boolean onRenderProcessGone(WebView view,
				RenderProcessGoneDetail detail) {
				if (view == web && !disposed) {
					// retireSession must run while web is still set, because stopping the stream
					// and ending the session act on it.
					retireSession();
					web = null;
					detach(view);
					view.destroy();
					setCode("");
					park.postDelayed(() -> {
						if (!disposed && web == null) connect();
					}, 2_000);
				}
				// Returning true reports the crash as handled, so the app process keeps running.
				return true;
			}
		});
		child.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean getWallBusy() { return RelayControlServer.wallBusy(); }

			@JavascriptInterface
			public void update(String json) {
				// Oversized or null payloads are dropped before the message is parsed on the UI
				// thread.
				if (json == null || json.length() > 1536) return;
				activity.runOnUiThread(() -> {
					// Ignores messages from a WebView that has since been replaced, and messages
					// sent while it is not on the receiver page.
					if (web != child || disposed
						|| !receiverPage(Uri.parse(String.valueOf(child.getUrl()))))
						return;
					try { message(new JSONObject(json)); }
					catch (JSONException ignored) {}
				});
			}
		}, "MuplexWebCast");
		parkWeb();
		navigate();
	}

	private void message(JSONObject message) {
		var event = message.optString("event");
		var session = message.optString("id");
		// Session events need a valid id.
		if (!"registered".equals(event) && !"disconnected".equals(event)
			&& (session.isEmpty() || session.length() > 80)) return;
		switch (event) {
			case "registered" -> {
				var code = message.optString("code");
				// Accepts three or four uppercase letters or digits (e.g. "A7K") or exactly six
				// digits; any other code is ignored.
				if (code.matches("[A-Z0-9]{3,4}|[0-9]{6}")) {
					setCode(code);
					retryMs = 2_000;
					lastBusy = null;
					publishState();
				}
			}
			case "disconnected" -> setCode("");
			case "request" -> {
				if (!message.optString("pin").matches("[0-9]{3}")) return;
				// Declines at once when the wall is busy or a stream is already running, without
				// showing a popover.
				if (RelayControlServer.wallBusy() || stream != null) {
					script("window.webCastDecision?.(" + JSONObject.quote(session) + ",false)");
					return;
				}
				// A repeated request for the same session keeps the popover that is already shown.
				if (session.equals(pending))
					return;
				removePopup();
				pending = session;
				sender = message.optString("name");
				if (activity.isFinishing() || activity.isDestroyed()) {
					decision(false);
					return;
				}
				var sheet = new WebCastPopover(activity, code, null);
				sheet.request(message.optString("prompt", "Allow screen sharing?"), sender,
					message.optString("hint", "Or enter this code on the computer."),
					message.optString("pin"),
					message.optString("decline", "Decline"),
					message.optString("accept", "Accept"),
					accept -> { if (session.equals(pending)) decision(accept); });
				show(sheet, true);
			}
			case "retryDecision" -> {
				if (session.equals(pending) && popup != null)
					popup.decisionEnabled(true);
			}
			case "allowed" -> {
				if (!session.equals(pending)) return;
				finishRequest();
				var next = new WebStream(session, sender);
				stream = next;
				// The stream is stored before reserving; if reservation or MirrorRoom start fails,
				// leave clears it and ends the web session.
				if (RelayControlServer.reserveProtocol(next.owner, next.id(), true)) {
					if (MirrorRoom.beginProtocol(activity, next)) return;
					RelayControlServer.releaseProtocol(next.owner);
				}
				next.leave();
			}
			case "playing" -> {
				if (stream != null && session.equals(stream.session))
					stream.picture(message.optInt("width"), message.optInt("height"));
			}
			case "idle" -> {
				if (session.equals(pending)) finishRequest();
				// Ignore stale idle updates from previous or concurrent sessions.
				if (stream != null && session.equals(stream.session)) stopTile();
			}
			default -> {}
		}
	}

	private void bringToFront() {
		var manager = activity.getSystemService(ActivityManager.class);
		if (manager == null) return;
		// Moves the app task whose id matches this activity's task; errors from stale tasks are
		// skipped.
		for (var task : manager.getAppTasks()) try {
			if (task.getTaskInfo().id == activity.getTaskId()) {
				task.moveToFront();
				return;
			}
		} catch (RuntimeException ignored) {}
	}

	private void setCode(String value) {
		code = value;
		if (popup != null) popup.setCode(value);
	}

	private void show(WebCastPopover sheet, boolean steal) {
		if (activity.isFinishing() || activity.isDestroyed()) return;
		this.popup = sheet;
		// Raise the popup above the parked WebView.
		sheet.setTranslationZ(activity.getResources().getDisplayMetrics().density * 32f);
		// The popover is displaced only for requests, and only when the activity lacks focus or is
		// in picture-in-picture mode.
		boolean displace = steal && (!activity.hasWindowFocus()
			|| activity.isInPictureInPictureMode());
		if (displace && Settings.canDrawOverlays(activity)) {
			var params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
			params.gravity = Gravity.TOP | Gravity.LEFT;
			params.setTitle("Muplex WebCast request");
			sheet.setTranslationZ(0f);
			try {
				activity.getSystemService(WindowManager.class).addView(sheet, params);
				overlay = true;
			} catch (RuntimeException ignored) { overlay = false; }
		}
		if (!overlay) {
			// Without overlay permission, the task is brought forward so the request can be seen.
			if (displace) bringToFront();
			((FrameLayout)activity.findViewById(android.R.id.content))
				.addView(sheet, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
		}
		positionPopup();
		// Re-anchor whenever the popup's bounds change.
		sheet.addOnLayoutChangeListener((view, left, top, right, bottom,
			oldLeft, oldTop, oldRight, oldBottom) -> {
			if (popup == sheet && !overlay && (left != oldLeft || top != oldTop
				|| right != oldRight || bottom != oldBottom)) positionPopup();
		});
	}

	private void positionPopup() {
		if (popup == null) return;
		// An overlay popup fills the screen, so the stored anchor does not apply.
		if (overlay) {
			popup.anchor(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
			return;
		}
		var root = activity.findViewById(android.R.id.content);
		var position = new int[2];
		root.getLocationOnScreen(position);
		// Converts the screen anchor into content-view coordinates.
		popup.anchor(anchorRight - position[0], anchorBottom - position[1]);
	}

	private void finishRequest() {
		pending = ""; closeInfo();
	}

	private void closeInfo() {
		if (!pending.isEmpty() || popup == null) return;
		var sheet = popup;
		// The popup is removed only if it is still current after the close completes, so a popup
		// shown meanwhile is kept.
		sheet.close(() -> {
			if (popup == sheet) removePopup();
		});
	}

	private void removePopup() {
		var existing = popup;
		popup = null;
		if (existing != null) try {
			// overlay decides whether to remove the view from the window manager or from its
			// parent, so it is reset only afterwards.
			if (overlay) activity.getSystemService(WindowManager.class)
				.removeViewImmediate(existing);
			else detach(existing);
		} catch (RuntimeException ignored) {}
		overlay = false;
	}

	private void stopTile() {
		if (stream == null) return;
		var old = stream;
		// When MirrorRoom.stop returns false, the protocol reservation is released and the stream
		// left here.
		if (!MirrorRoom.stop(old.owner, old.id())) {
			RelayControlServer.releaseProtocol(old.owner);
			old.leave();
		}
	}

	private void retireSession() {
		removePopup();
		pending = "";
		stopTile();
	}

	private void retryPage(WebView target) {
		setCode("");
		retireSession();
		var delay = retryMs;
		// Backoff doubles from 2 s to 4, 8 and 16 s, then stays at 30 s; a registered event resets
		// it to 2 s.
		retryMs = Math.min(30_000, retryMs * 2);
		target.postDelayed(() -> {
			// Skips the reload if the WebView was replaced or a code arrived in the meantime.
			if (!disposed && web == target && code.isEmpty()) navigate();
		}, delay);
	}

	private void dispose() {
		// Setting disposed first stops script, the bridge and any pending retries from acting
		// during teardown.
		disposed = true;
		retireSession();
		if (web != null) {
			detach(web);
			web.removeJavascriptInterface("MuplexWebCast");
			web.destroy();
			web = null;
		}
		detach(park);
	}

	// Inner class so the stream can move the panel's WebView into the tile.
	private final class WebStream implements ProtocolRuntime.Stream {
		/**
		 * A single timestamp serves as both the stream id and the owner key used for reservations.
		 */
		final long number = SystemClock.elapsedRealtimeNanos();
		final String owner = "protocol:" + number;
		final String session;
		final String name;
		Runnable first;
		int width, height;

		WebStream(String session, String name) {
			this.session = session;
			this.name = name;
		}

		@Override public String protocol() { return "WebCast"; }
		@Override public String peer() { return name; }
		@Override public long id() { return number; }
		@Override public boolean hasAudio() { return true; }
		@Override public boolean acceptsWhileBusy() { return true; }
		@Override public int[] size() { return new int[]{width, height}; }

		@Override public View view(Context context) {
			// The wrapper intercepts every touch, so input on the tile never reaches the page.
			var wrapper = new FrameLayout(context) {
				@Override public boolean onInterceptTouchEvent(
					MotionEvent event) { return true; }
			};
			wrapper.setBackgroundColor(Color.BLACK);
			detach(web);
			wrapper.addView(web, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
			return wrapper;
		}

		/**
		 * Runs the callback at once if a picture size is already known.
		 */
		@Override public void onFirstPicture(Runnable whenReady) {
			this.first = whenReady;
			if (width > 0 && whenReady != null) whenReady.run();
		}

		void picture(int pictureWidth, int pictureHeight) {
			// Non-positive sizes are ignored; each valid size runs the first-picture callback
			// again.
			if (pictureWidth <= 0 || pictureHeight <= 0) return;
			width = pictureWidth;
			height = pictureHeight;
			if (first != null) first.run();
		}

		@Override public void mute(boolean muted) {
			script("window.webCastSetMuted?.(" + JSONObject.quote(session)
				+ "," + muted + ")");
		}

		@Override public void leave() {
			// Only the current stream parks the WebView and ends its session, so leaving a stale
			// stream changes nothing but its callback.
			if (stream == this) {
				stream = null;
				parkWeb();
				endWeb(session);
			}
			first = null;
		}

		@Override public JSONObject observations() { return new JSONObject(); }
	}
}
