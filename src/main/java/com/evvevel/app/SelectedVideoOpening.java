/*
 * Receiver side of the selected-video opening, holding at most one prepared incoming entry in
 * static fields guarded by the class lock. control validates a request and then cancels, renews,
 * or creates the entry with a LEASE_MS lease that expire enforces on the main looper. take hands
 * the entry to the caller when peer, key, length and suffix match. Both cancel and take record the
 * selection in ended, so it cannot be prepared again for one lease.
 */
package com.evvevel.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Holds at most one incoming video prepared for a peer's selection, leased for a fixed time. */
final class SelectedVideoOpening {
	private static final long LEASE_MS = 30_000;
	private static final EndedSelections ended = new EndedSelections();
	private static IncomingStreamCache.Entry entry;
	private static String peer, key, receipt;
	private static long expires;

	private SelectedVideoOpening() {
	}

	static JSONObject control(Context context, String remoteIp, JSONObject request) throws Exception {
		if (context == null || request == null)
			return response(false);
		String selectionKey = request.optString("key");
		String installation = request.optString("installation");
		// The key must be 32 lowercase hex characters, and the installation must name this device.
		if (!selectionKey.matches("[0-9a-f]{32}") || !DiscoveryWire.identity(installation)
				|| !installation.equals(FlexGoDeviceIdentity.installId(context)))
			return response(false);
		if (request.optBoolean("cancel")) {
			synchronized (SelectedVideoOpening.class) {
				ended.remember(remoteIp, selectionKey, SystemClock.elapsedRealtime());
				if (matches(remoteIp, selectionKey))
					remove();
			}
			return response(true);
		}
		String url = request.optString("url");
		String suffix = request.optString("suffix");
		long length = request.optLong("length", -1);
		// The URL host must be the requesting peer, this device must be neither sending nor wall
		// busy, and the invitation must match the advertised one.
		if (length <= 0 || !suffix.matches("\\.[A-Za-z0-9]{1,16}") || !LanIp.sameHost(new URI(url).getHost(), remoteIp)
				|| RelayControlServer.advertisedSending() || RelayControlServer.wallBusy() || !RelayPairing.sameCredential(
						RelayPeerIdentity.advertisedInvitation(), request.optString("invitation")))
			return response(false);
		final IncomingStreamCache.Entry opening;
		synchronized (SelectedVideoOpening.class) {
			long now = SystemClock.elapsedRealtime();
			if (ended.contains(remoteIp, selectionKey, now))
				return response(false);
			// Drops an expired entry first, so a stale lease neither matches nor blocks a new
			// preparation.
			if (entry != null && now >= expires)
				remove();
			// A repeat for the same peer and key only extends the lease: created at 0 s and
			// repeated at 20 s, it now expires at 50 s.
			if (matches(remoteIp, selectionKey)) {
				expires = now + LEASE_MS;
				return openingResponse(remoteIp, selectionKey, installation);
			}
			if (entry != null || RelayControlServer.castCount() > 0)
				return response(false);
			String name = "stream_" + UUID.randomUUID().toString().replace("-", "") + suffix;
			opening = new IncomingStreamCache.Entry(context, "", "video", name, url, length, remoteIp, true);
			if (opening.cache == null) {
				opening.cancel();
				return response(false);
			}
			entry = opening;
			peer = remoteIp;
			key = selectionKey;
			expires = now + LEASE_MS;
			receipt = receiptFor(selectionKey);
			opening.prepareSelectedVideo();
			// Fires once a lease has passed; expire re-posts itself for any remaining time if the
			// lease was renewed meanwhile.
			Timer.main.postDelayed(() -> expire(opening), LEASE_MS);
		}
		if (request.optBoolean("request_ready_receipt")) {
			try {
				// Waits outside the lock; timeout or not, the reply carries a receipt only if
				// readyReceipt yields one.
				opening.firstOpeningReady.await(850, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return openingResponse(remoteIp, selectionKey, installation);
	}

	private static synchronized JSONObject openingResponse(String remoteIp, String selectionKey,
			String installation) throws JSONException {
		boolean receiptAvailable = matches(remoteIp, selectionKey);
		return response(receiptAvailable).put("prepared_video_node_id", installation)
				.put("prepared_video_receipt", receiptAvailable ? readyReceipt(remoteIp) : null);
	}

	private static synchronized void expire(IncomingStreamCache.Entry prepared) {
		if (entry != prepared)
			return;
		// Example: with expires moved to 50 s, the call at 30 s finds 20 s left and re-posts for
		// that delay.
		long delay = expires - SystemClock.elapsedRealtime();
		if (delay <= 0) {
			remove();
			return;
		}
		Timer.main.postDelayed(() -> expire(prepared), delay);
	}

	static synchronized IncomingStreamCache.Entry take(String remoteIp, String selectionKey, long length,
			String suffix) {
		long now = SystemClock.elapsedRealtime();
		if (entry != null && now >= expires)
			remove();
		// matches runs first, so entry is non-null when its length and name are read.
		if (!matches(remoteIp, selectionKey) || length != entry.length
				|| !entry.name.endsWith(suffix))
			return null;
		// The entry is cleared without being cancelled, because the caller now owns it; counting
		// down wakes any control call still waiting.
		ended.remember(peer, key, now);
		IncomingStreamCache.Entry stream = entry;
		entry = null;
		peer = null;
		key = null;
		stream.firstOpeningReady.countDown();
		return stream;
	}

	private static boolean matches(String remoteIp, String selectionKey) {
		return entry != null && key.equals(selectionKey) && LanIp.sameHost(peer, remoteIp);
	}

	/** Derives the receipt deterministically from the selection key. */
	static String receiptFor(String selectionKey) {
		// The sending side derives the same value from its own key to check the receipt it is
		// given.
		return UUID.nameUUIDFromBytes(selectionKey.getBytes(StandardCharsets.US_ASCII)).toString();
	}

	/** Returns the receipt only while the prepared entry is active, its player is ready and the lease holds. */
	synchronized static String readyReceipt(String remoteIp) {
		if (entry == null || !entry.active || !entry.openingPlayerReady
				|| SystemClock.elapsedRealtime() >= expires || !LanIp.sameHost(peer, remoteIp))
			return null;
		return receipt;
	}

	/** Cancels the prepared entry; remembered ended selections stay until they expire. */
	static synchronized void stop() {
		remove();
	}

	private static void remove() {
		IncomingStreamCache.Entry old = entry;
		entry = null;
		peer = null;
		key = null;
		if (old != null)
			old.cancel();
	}

	private static JSONObject response(boolean ok) throws JSONException {
		return new JSONObject().put("ok", ok);
	}

	private static final class Timer {
		static final Handler main = new Handler(Looper.getMainLooper());
	}

	/** Bounded memory of ended selections, each kept for one lease. */
	static final class EndedSelections {
		private final LinkedHashMap<String, Long> expiry = new LinkedHashMap<>();

		void remember(String peer, String selectionKey, long now) {
			// Prunes expired items, then evicts the oldest entry once 256 remain, so the map never
			// grows past 256.
			expiry.values().removeIf(value -> value <= now);
			// Zone suffixes are dropped so zoned forms of one peer address share a record.
			String scoped = LanIp.withoutZone(peer) + "/" + selectionKey;
			expiry.remove(scoped);
			if (expiry.size() >= 256)
				expiry.remove(expiry.keySet().iterator().next());
			expiry.put(scoped, now + LEASE_MS);
		}

		boolean contains(String peer, String selectionKey, long now) {
			Long value = expiry.get(LanIp.withoutZone(peer) + "/" + selectionKey);
			return value != null && now < value;
		}
	}
}
