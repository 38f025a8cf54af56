/*
 * Sender side of the selected-video opening. For each selected peer that is available, not busy
 * and passes the identity check, it keeps a Target with its own key and control scope. update
 * queues prepare for due targets on a fixed pool. prepare checks presence, publishes the selected
 * source through a lazily created MediaStreamServer, posts the offer, records any ready receipt
 * and then sets the next check. Targets that drop out, change IP or remain at close are retired,
 * and close also shuts the server.
 */
package com.evvevel.app;

import android.os.SystemClock;

import com.zalnevia.flexgo.ui.FlexGoDevice;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/** Offers the selected video to selected idle peers and retires the offer when they drop out. */
final class SelectedVideoWarmup implements AutoCloseable {
	private static final int PARALLEL = 16;
	/**
	 * Sixteen core and maximum threads with an unbounded queue, so extra work waits; the static
	 * block lets idle core threads end after 15 s.
	 */
	private static final ThreadPoolExecutor NETWORK = new ThreadPoolExecutor(PARALLEL, PARALLEL, 15,
			TimeUnit.SECONDS, new LinkedBlockingQueue<>(), work -> {
		Thread thread = new Thread(work, "Muplex-selection-video");
		thread.setDaemon(true);
		return thread;
	});
	static final String PATH = "/api/peer/video-opening";
	static final long LEASE_MS = 30_000;
	static final long MAX_BYTES = 4_194_304;
	/**
	 * 10 s: each successful round repeats the offer within the 30 s lease, which renews it on the
	 * receiver.
	 */
	static final long REFRESH_MS = LEASE_MS / 3;
	private final Map<String, Target> targets = new HashMap<>();
	private MediaStreamServer server;
	private boolean closed;
	/**
	 * Source of the latest published offer; knownReady vouches only for receipts about this
	 * source.
	 */
	private RelayMediaSource selectedSource;

	static {
		NETWORK.allowCoreThreadTimeOut(true);
	}

	synchronized void update(List<FlexGoDevice> devices, Set<String> selectedIds,
			PreparedPickerMedia.Ready selected) {
		if (closed)
			return;
		Set<String> live = new HashSet<>();
		long now = SystemClock.elapsedRealtime();
		for (FlexGoDevice device : devices) {
			String id = device.getId();
			if (!selectedIds.contains(id) || !device.isAvailable() || device.isBusy()
					|| !DiscoveryWire.identity(id))
				continue;
			live.add(id);
			Target target = targets.get(id);
			if (target != null && !target.ip.equals(device.getIp())) {
				retire(target);
				targets.remove(id);
				target = null;
			}
			if (target == null) {
				target = new Target(device);
				targets.put(id, target);
			}
			// beginIfDue parks nextCheck at Long.MAX_VALUE, so each target has at most one prepare
			// in flight; without selected media nothing is queued.
			if (selected != null && target.beginIfDue(now)) {
				Target due = target;
				NETWORK.execute(() -> prepare(due, selected));
			}
		}
		for (String id : new HashSet<>(targets.keySet()))
			if (!live.contains(id))
				retire(targets.remove(id));
	}

	private void prepare(Target target, PreparedPickerMedia.Ready selected) {
		boolean failed = false;
		try {
			// The task may start after the target was retired or replaced, so this is checked
			// before any network call.
			synchronized (this) {
				if (closed || targets.get(target.id) != target)
					return;
			}
			JSONObject presence = RelayNetworkClient.jsonOwned(target.ip, "GET", "/api/presence", null, null,
					1400, target.scope);
			if (!target.id.equals(presence.optString("node_id"))
					|| presence.optInt("selection_video_version") != 1
					|| presence.optBoolean("sending") || presence.optBoolean("wall_busy"))
				return;
			String invitation = presence.optString("identity_invitation");
			String local = presence.optString("_control_local");
			// The offer URL is built from _control_local, which must be a unicast address.
			if (invitation.isEmpty() || !LanIp.unicast(local))
				return;
			MediaStreamServer.Offer offer;
			synchronized (this) {
				if (closed || targets.get(target.id) != target)
					return;
				if (server == null)
					server = new MediaStreamServer();
				// Published once per target and reused on later rounds; selectedSource follows the
				// most recent call.
				if (target.offer == null)
					target.offer = server.publishSelection(selected.source, target.ip, MAX_BYTES);
				selectedSource = selected.source;
				offer = target.offer;
			}
			JSONObject envelope = new JSONObject().put("key", target.key).put("installation", target.id)
					.put("invitation", invitation).put("url", offer.url(local)).put("length", offer.length)
					.put("suffix", "." + selected.extension).put("request_ready_receipt", true);
			// Receipt age counts from just before the POST, so the request's own time uses part of
			// the three-second window.
			long sentAtNs = SystemClock.elapsedRealtimeNanos();
			JSONObject response = RelayNetworkClient.jsonOwned(target.ip, "POST", PATH, null, envelope,
					1800, target.scope);
			// A reply without ok counts as a failure; other exceptions and early returns leave
			// failed false and get the normal refresh delay.
			failed = !response.optBoolean("ok");
			synchronized (this) {
				if (!closed && targets.get(target.id) == target)
					target.receivedOpeningReceipt(response, sentAtNs);
			}
		} catch (IOException ignored) {
			failed = true;
		} catch (Exception ignored) {
		} finally {
			synchronized (this) {
				if (!closed && targets.get(target.id) == target)
					target.finished(SystemClock.elapsedRealtime(), failed);
			}
		}
	}

	synchronized JSONObject snapshot() {
		JSONObject keys = new JSONObject();
		for (Target target : targets.values())
			if (target.offer != null)
				try {
					keys.put(target.ip, target.key);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
		return keys;
	}

	/**
	 * Only current targets count, so bytes from retired offers drop out of the total.
	 */
	synchronized long transferred() {
		long bytes = 0;
		for (Target target : targets.values())
			if (target.offer != null)
				bytes += target.offer.writtenBytes.get();
		return bytes;
	}

	/** True when this target's receipt for the same source, address and key is at most three seconds old. */
	synchronized boolean knownReady(RelayMediaSource source, String installation, String ip, String key,
			long nowNs) {
		Target target = targets.get(installation);
		return !closed && selectedSource == source && target != null && target.confirmed(ip, key, nowNs);
	}

	/**
	 * Static and called under the instance lock; a target that never got an offer only has its
	 * scope cancelled and sends no cancel request.
	 */
	private static void retire(Target target) {
		target.scope.cancel();
		if (target.offer == null)
			return;
		target.offer.close();
		NETWORK.execute(() -> {
			try {
				RelayNetworkClient.jsonBounded(target.ip, "POST", PATH, null, new JSONObject()
						.put("cancel", true).put("key", target.key).put("installation", target.id), 800);
			} catch (Exception ignored) {
			}
		});
	}

	@Override
	public synchronized void close() {
		if (closed)
			return;
		closed = true;
		for (Target target : targets.values())
			retire(target);
		targets.clear();
		if (server != null) try {
			server.close();
		} catch (IOException ignored) {
		}
	}

	static final class Target {
		final String id;
		final String ip;
		final String key = UUID.randomUUID().toString().replace("-", "");
		final RelayNetworkClient.ControlScope scope = new RelayNetworkClient.ControlScope();
		MediaStreamServer.Offer offer;
		private long nextCheck;
		private int retryCount;
		private long readySinceNs;

		Target(FlexGoDevice device) {
			id = device.getId();
			ip = device.getIp();
		}

		void receivedOpeningReceipt(JSONObject response, long sentAtNs) {
			// Keeps the send time only when ok, the node id and the receipt derived from this key
			// all match; any other reply resets it to 0.
			readySinceNs = response.optBoolean("ok")
					&& id.equals(response.optString("prepared_video_node_id"))
					&& SelectedVideoOpening.receiptFor(key).equals(
							response.optString("prepared_video_receipt"))
					? sentAtNs : 0;
		}

		boolean confirmed(String peerIp, String selectionKey, long nowNs) {
			// Example: a receipt for a request sent at t ns holds from t through t plus 3 s, and
			// only for the same IP and key.
			return ip.equals(peerIp) && key.equals(selectionKey) && readySinceNs > 0
					&& nowNs >= readySinceNs && nowNs - readySinceNs <= 3_000_000_000L;
		}

		boolean beginIfDue(long now) {
			if (now < nextCheck)
				return false;
			nextCheck = Long.MAX_VALUE;
			return true;
		}

		void finished(long now, boolean failed) {
			// Failures count up to 3: the first retry waits 500 ms, the second 1500 ms, and the
			// third, like any success, waits 10 s.
			retryCount = failed ? Math.min(3, retryCount + 1) : 0;
			long delay = retryCount == 2 ? 1500 : retryCount == 1 ? 500 : LEASE_MS / 3;
			nextCheck = now + delay;
		}
	}
}
