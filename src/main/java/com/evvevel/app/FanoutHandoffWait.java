/*
 * Holds lock and waits until next yields a non-null value, which is returned, or until blocking
 * turns false or the System.nanoTime deadline passes, which return null. The deadline is checked
 * before next, and each wait lasts at most 50 ms, so next is polled again even without a notify.
 */
package com.evvevel.app;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Bounded wait on a monitor that rechecks periodically until a value is ready or the deadline passes. */
final class FanoutHandoffWait {
    private static final long RECHECK_NS = 50_000_000L;

    private FanoutHandoffWait() {
    }

    static <T> T await(Object lock, long deadlineNs, BooleanSupplier blocking,
                       Supplier<T> next) throws InterruptedException {
        synchronized (lock) {
            while (blocking.getAsBoolean()) {
                if (System.nanoTime() >= deadlineNs) return null;
                T ready = next.get();
                if (ready != null) return ready;
                long waitNs = deadlineNs - System.nanoTime();
                if (waitNs <= 0L) return null;
                TimeUnit.NANOSECONDS.timedWait(lock, Math.min(waitNs, RECHECK_NS));
            }
            return null;
        }
    }
}
