/*
 * Combines a volume level with remote and viewer mute flags into one gain, which goes to the
 * player and to an optional mirror consumer.
 */
package com.zalnevia.protocolreceiverdemo;

import java.util.function.Consumer;

final class ReceiverVolume {
	private final DemoPlayer player;
	private int level = 100;
	private boolean remoteMuted;
	private boolean viewerMuted = true;
	Consumer<Float> mirrorGain;

	ReceiverVolume(DemoPlayer player) { this.player = player; }

	int level() { return level; }
	boolean muted() { return remoteMuted || viewerMuted; }

	void level(int value) { level = value; apply(); }
	void muted(boolean value) { remoteMuted = value; apply(); }
	void viewerMuted(boolean value) { viewerMuted = value; apply(); }

	private void apply() {
		// Either mute gives a gain of 0; otherwise level 50 gives 0.5. The viewer flag starts
		// muted, so output is silent until the viewer unmutes.
		float gain = muted() ? 0 : level / 100f;
		player.gain(gain);
		// The field is read once, so the null check and the call see the same consumer.
		Consumer<Float> mirrorGain = this.mirrorGain;
		if (mirrorGain != null) mirrorGain.accept(gain);
	}
}
