/*
 * Paces one decoder loop iteration. While input is open and outputs are pending, it drains briefly
 * and, if nothing drained, tops the wait up to about 10 ms; otherwise it passes a zero wait to the
 * work hook.
 */
package com.evvevel.app;

import java.util.concurrent.TimeUnit;

final class DecoderIdleOutput {
    static final long WAIT_US = 10_000L;
    interface Output { boolean drain(long timeoutUs) throws Exception; }
    interface Work { void await(long millis) throws InterruptedException; }

    private DecoderIdleOutput() {}

    static void step(boolean inputClosed, int pendingOutputs, Output output, Work work)
            throws Exception {
        if (!inputClosed && pendingOutputs > 0) {
            long started = System.nanoTime();
            if (!output.drain(WAIT_US)) {
                long elapsed = System.nanoTime() - started;
                long remaining = TimeUnit.MILLISECONDS.toNanos(10) - elapsed;
                // Rounds the leftover up to whole milliseconds: if the drain took 3.2 ms,
                // 6,800,000 ns remain and the wait is 7 ms.
                if (remaining > 0) work.await((remaining + 999_999) / 1_000_000);
            }
        } else {
            work.await(0);
        }
    }
}
