/*
 * Keeps a 48-slot ring of submitted frames keyed by timestamp, and when a timestamp is later
 * reported as shown, moves that frame into a 16-row history of visible frames. The history is
 * stored twice: once as clock-corrected microsecond rows and once with every raw stage time.
 * submitted and shown share the ring; shown and both snapshots share the history counters. Every
 * method is synchronized on the instance.
 */
package com.evvevel.app;

import org.json.JSONArray;

final class WallVisibleFrames {
	/**
	 * Parallel arrays indexed by ring slot; after 48 submissions the oldest slot is overwritten
	 * even if it was never shown.
	 */
	private final long[] timestamps = new long[48], source = new long[48],
		sequence = new long[48];
	private final long[][] pendingStages = new long[timestamps.length][6];
	/**
	 * History of shown frames, with the slot chosen by observed modulo 16; seenStages rows use the
	 * same slot.
	 */
	private final long[][] seen = new long[16][4];
	private final long[][] seenStages = new long[seen.length][10];
	private long observed;
	private int next, count;

	synchronized void submitted(long timestamp, long origin, long number,
		long sourcePresentation, long arrived, long picsSubmit, long picsQueued,
		long picsPresented, long gpuPresentation)
	{
		timestamps[next] = timestamp;
		source[next] = origin;
		sequence[next] = number;
		pendingStages[next][0] = sourcePresentation;
		pendingStages[next][1] = arrived;
		pendingStages[next][2] = picsSubmit;
		pendingStages[next][3] = picsQueued;
		pendingStages[next][4] = picsPresented;
		pendingStages[next][5] = gpuPresentation;
		// Wraps the write position, so slot 47 is followed by slot 0.
		next = (next + 1) % timestamps.length;
	}

	synchronized void shown(long timestamp, long systemUpdate,
		ClockSync.Snapshot clock)
	{
		// Rejecting timestamps of zero or less also means that consumed slots, which are cleared
		// to 0, never match again.
		if (clock == null || !clock.valid || timestamp <= 0) return;
		for (int index = 0; index < timestamps.length; index++) {
			if (timestamps[index] != timestamp) continue;
			// Clearing the slot stops a repeated shown call from recording the same frame twice.
			timestamps[index] = 0;
			long[] frame = seen[(int)(observed % seen.length)];
			frame[0] = sequence[index];
			frame[1] = source[index];
			frame[2] = (systemUpdate + clock.offsetNs) / 1000;
			// Rounds the uncertainty up to whole microseconds, e.g. 1500 ns gives (1500 + 999) /
			// 1000 = 2.
			frame[3] = (clock.uncertaintyNs + 999) / 1000;
			long[] stages = seenStages[(int)(observed % seen.length)];
			stages[0] = sequence[index];
			stages[1] = source[index];
			System.arraycopy(pendingStages[index], 0, stages, 2,
				pendingStages[index].length);
			stages[8] = timestamp;
			stages[9] = systemUpdate;
			observed++;
			// count stops at 16, so the snapshot covers at most the last 16 frames.
			count = Math.min(count + 1, seen.length);
			return;
		}
	}

	synchronized JSONArray snapshot() {
		return snapshot(seen);
	}

	synchronized JSONArray stageSnapshot() {
		return snapshot(seenStages);
	}

	private JSONArray snapshot(long[][] source) {
		var result = new JSONArray();
		// Walks oldest to newest, e.g. with observed 20 and count 16 it reads i = 4..19, which are
		// slots 4..15 and then 0..3.
		for (long i = observed - count; i < observed; i++) {
			var row = new JSONArray();
			for (long value: source[(int)(i % source.length)]) row.put(value);
			result.put(row);
		}
		return result;
	}
}
