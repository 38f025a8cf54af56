package com.evvevel.app;

import java.util.function.BooleanSupplier;

/**
 * Encoder output gate: output and configuration are published only while
 * active, the codec has not failed, and the source is open, all under this
 * monitor.
 */
class EncoderPublicationGate {
  interface Output { void publish(byte[] buffer, boolean keyframe, long ptsUs); }

  private final BooleanSupplier sourceOpen;
  private final Output output;
  volatile boolean active;
  volatile RuntimeException startupError;
  private boolean codecFailed;

  EncoderPublicationGate(BooleanSupplier sourceOpen, Output output) {
    this.sourceOpen = sourceOpen;
    this.output = output;
  }

  final synchronized boolean publishOutput(byte[] buffer, boolean keyframe,
                                           long ptsUs) {
    // Checked under the monitor, so nothing is published after retirePublication or a recorded
    // failure returns; codecFailed is never cleared.
    if (!active || codecFailed || !sourceOpen.getAsBoolean()) return false;
    // Runs while holding the monitor, so a slow publish delays retirement and failure recording.
    output.publish(buffer, keyframe, ptsUs);
    return true;
  }

  /** Records a startup failure on the same monitor as output publication. */
  final synchronized boolean recordStartupFailure(RuntimeException error) {
    startupError = error;
    codecFailed = true;
    onStartupFailureRecorded();
    // Reports whether publication was still active when the failure was recorded.
    return active;
  }

  /**
   * Ignores active, unlike publishConfiguration.
   */
  final synchronized boolean acceptsConfiguration() {
    return !codecFailed && sourceOpen.getAsBoolean();
  }

  final synchronized boolean publishConfiguration(Runnable publication) {
    if (!active || codecFailed || !sourceOpen.getAsBoolean()) return false;
    publication.run();
    return true;
  }

  final synchronized boolean codecFailed() { return codecFailed; }

  /** Deactivates publication on the same monitor as the publish calls. */
  final synchronized void retirePublication() { active = false; }

  void onStartupFailureRecorded() {}
}
