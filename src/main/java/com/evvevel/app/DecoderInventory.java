/*
 * Runs a decoder capability probe on a worker executor and shares a single future with all
 * callers. A known and complete result stays cached for later prepare calls. An unknown or
 * incomplete result, a probe that throws, or a rejected executor clears the cache so that the next
 * prepare probes again. forHello then waits a bounded time on that future.
 */
package com.evvevel.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

final class DecoderInventory {
    private final Executor worker;
    private final Supplier<CommonAvcFormat.Caps> probe;

    private CompletableFuture<CommonAvcFormat.Caps> current;

    DecoderInventory(Executor worker, Supplier<CommonAvcFormat.Caps> probe) {
        this.worker = worker;
        this.probe = probe;
    }

    /**
     * The future is stored before the task is queued, so callers arriving while the probe runs
     * receive the same future.
     */
    synchronized CompletableFuture<CommonAvcFormat.Caps> prepare() {
        if (current != null) return current;
        CompletableFuture<CommonAvcFormat.Caps> next = new CompletableFuture<>();
        current = next;
        try {
            worker.execute(() -> {
                CommonAvcFormat.Caps caps;
                try {
                    caps = probe.get();
                } catch (RuntimeException | LinkageError ex) {
                    caps = CommonAvcFormat.unknown("decoder-inventory-unavailable");
                }
                // Here this is the DecoderInventory, so the cache is cleared under the same lock
                // prepare holds, and before the future completes.
                synchronized (this) {
                    if (!caps.known || !caps.complete) current = null;
                    next.complete(caps);
                }
            });
        } catch (RuntimeException ex) {
            current = null;
            next.complete(CommonAvcFormat.unknown("decoder-inventory-worker-unavailable"));
        }
        return next;
    }

    /**
     * Maps a timeout to decoder-inventory-pending and a failed future to
     * decoder-inventory-unavailable. Interruption propagates to the caller.
     */
    static CommonAvcFormat.Caps forHello(CompletableFuture<CommonAvcFormat.Caps> pending, long waitMs)
            throws InterruptedException {
        try {
            return pending.get(waitMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException timeout) {
            return CommonAvcFormat.unknown("decoder-inventory-pending");
        } catch (ExecutionException failed) {
            return CommonAvcFormat.unknown("decoder-inventory-unavailable");
        }
    }
}
