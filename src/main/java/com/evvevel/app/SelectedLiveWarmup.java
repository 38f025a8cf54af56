/*
 * Keeps one target, with a random key, for each selected peer that passes the identity check and
 * reports no unavailability reason for LIVE, or EXTEND when wall is set. update queues an offer
 * for each due target on a shared daemon pool, and offer reschedules the target when it ends.
 * Targets that drop out, change route or remain at close are retired: their key is revoked from
 * the feed and a cancel is posted in the background.
 */
package com.evvevel.app;

import android.os.SystemClock;

import com.zalnevia.flexgo.ui.FlexGoDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Offers a live opening to selected available peers and cancels it when they drop out. */
final class SelectedLiveWarmup {
	/**
	 * Static and cached, so every instance shares these daemon threads.
	 */
	private static final ExecutorService network = Executors.newCachedThreadPool(work -> {
		Thread thread = new Thread(work, "Muplex-live-selection");
		thread.setDaemon(true);
		return thread;
	});

	private final SelectedLiveFeed feed;
	private final Map<String, Target> targets = new HashMap<>();
	private final boolean wall;
	private boolean closed;

	SelectedLiveWarmup(SelectedLiveFeed feed, boolean wall) {
		this.feed = feed;
		this.wall = wall;
	}

	boolean uses(SelectedLiveFeed other) {
		return feed == other;
	}

	synchronized void update(List<FlexGoDevice> devices, Set<String> selectedIds) {
		if (closed)
			return;
		Set<String> live = new HashSet<>();
		long now = SystemClock.elapsedRealtime();
		for (FlexGoDevice device : devices) {
			String id = device.getId();
			if (!selectedIds.contains(id) || !DiscoveryWire.identity(id)
					|| !device.unavailableReason(wall ? "EXTEND" : "LIVE").isEmpty())
				continue;
			live.add(id);
			Target target = targets.get(id);
			// A changed route retires the old key before a new target, with a fresh key, replaces
			// it.
			if (target != null && !LanIp.sameRoute(target.ip, device.getIp())) {
				retire(target);
				targets.remove(target.id);
				target = null;
			}
			if (target == null) {
				target = new Target(device);
				targets.put(target.id, target);
			}
			// Long.MAX_VALUE marks the target as in flight, so later updates queue no second offer
			// until offer's finally block sets a real time.
			if (now >= target.next) {
				target.next = Long.MAX_VALUE;
				Target due = target;
				network.execute(() -> offer(due));
			}
		}
		for (Target target : new ArrayList<>(targets.values())) {
			if (live.contains(target.id))
				continue;
			targets.remove(target.id);
			retire(target);
		}
	}

	private void offer(Target target) {
		// Early returns and exceptions keep this 1500 ms retry, and only a completed POST chooses
		// between 8000 and 1500 ms.
		long delay = 1500;
		try {
			JSONObject presence = RelayNetworkClient.jsonBounded(
					target.ip, "GET", "/api/presence", null, null, 1200);
			if (!target.id.equals(presence.optString("node_id"))
					|| presence.optInt("selection_live_version") != 1
					|| presence.optBoolean("sending") || presence.optBoolean("wall_busy"))
				return;
			String invitation = presence.optString("identity_invitation");
			if (invitation.isEmpty())
				return;
			// Rechecks under the lock that the target was not closed or replaced during the
			// presence request, so a retired key is not allowed again.
			synchronized (this) {
				if (closed || targets.get(target.id) != target)
					return;
				feed.allow(target.key, target.ip);
			}
			boolean ready = RelayNetworkClient.jsonBounded(target.ip, "POST", "/api/peer/live-opening", null,
					new JSONObject().put("key", target.key).put("installation", target.id)
							.put("invitation", invitation).put("wall", wall), 1500).optBoolean("ok");
			delay = ready ? 8000 : 1500;
		} catch (Exception ignored) {
		} finally {
			// A retired or replaced target keeps its in-flight marker and is simply dropped.
			synchronized (this) {
				if (!closed && targets.get(target.id) == target)
					target.next = SystemClock.elapsedRealtime() + delay;
			}
		}
	}

	synchronized JSONObject keys() {
		JSONObject keys = new JSONObject();
		for (Target target : targets.values()) {
			try {
				keys.put(target.ip, target.key);
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}
		return keys;
	}

	private void retire(Target target) {
		feed.revoke(target.key);
		network.execute(() -> {
			try {
				RelayNetworkClient.jsonBounded(target.ip, "POST", "/api/peer/live-opening", null,
						new JSONObject().put("installation", target.id).put("key", target.key)
								.put("cancel", true), 1000);
			} catch (Exception ignored) {
			}
		});
	}

	synchronized void close() {
		if (closed)
			return;
		closed = true;
		for (Target target : targets.values())
			retire(target);
		targets.clear();
	}

	private static final class Target {
		final String id;
		final String ip;
		/**
		 * A random UUID without hyphens: 32 lowercase hex characters.
		 */
		final String key = UUID.randomUUID().toString().replace("-", "");
		/**
		 * Elapsed-realtime milliseconds of the next offer; it starts at 0, so a new target is due
		 * at once.
		 */
		long next;

		Target(FlexGoDevice device) {
			id = device.getId();
			ip = device.getIp();
		}
	}
}
