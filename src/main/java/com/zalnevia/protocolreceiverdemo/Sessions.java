package com.zalnevia.protocolreceiverdemo;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The gate of one channel: at most one session, named by its kind and owner, holds it at a time.
 * The listener is called outside the lock, on the caller's thread: open before a claim holds, and
 * ended once when a held session is released.
 */
final class Sessions {
    enum Kind { AIRPLAY, MIRACAST, DLNA, CAST }

    interface Listener { boolean open(Kind kind, String peer); void ended(); }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private Kind kind;
    private String owner;
    /** Bumped by every hold, so a claim whose open failed clears only its own hold. */
    private long hold;

    Sessions(Listener listener) { this.listener = listener; }

    /**
     * Runs work on the main thread and returns its result, inline when already there. Runtime
     * exceptions and errors reach the caller unchanged; checked ones come wrapped in
     * IllegalStateException.
     */
    static <T> T onMain(Callable<T> work) {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) return work.call();
            FutureTask<T> task = new FutureTask<>(work);
            if (!MAIN.post(task)) throw new IllegalStateException("Main looper has quit");
            try { return task.get(); }
            catch (ExecutionException failure) { throw failure.getCause(); }
        } catch (RuntimeException | Error failure) { throw failure; }
        catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(interrupted);
        } catch (Throwable failure) { throw new IllegalStateException(failure); }
    }

    /**
     * True when this session already holds the gate, or the gate was free and the listener opened
     * it. A release while open runs (the host ending it at once) ends this hold.
     */
    boolean claim(Kind kind, String owner) {
        long mine;
        synchronized (this) {
            if (this.kind != null) return this.kind == kind && Objects.equals(this.owner, owner);
            this.kind = kind; this.owner = owner; mine = ++hold;
        }
        boolean opened = false;
        try { opened = listener.open(kind, owner); }
        finally {
            if (!opened) synchronized (this) { if (hold == mine && this.kind != null) { this.kind = null; this.owner = null; } }
        }
        return opened;
    }

    /** True when the gate is free or this session holds it. */
    synchronized boolean controls(Kind kind, String owner) {
        return this.kind == null || this.kind == kind && Objects.equals(this.owner, owner);
    }

    /** Releases the held session if it matches; null matches any kind or owner. */
    void release(Kind kind, String owner) {
        synchronized (this) {
            if (this.kind == null || kind != null && kind != this.kind || owner != null && !owner.equals(this.owner)) return;
            this.kind = null; this.owner = null;
        }
        listener.ended();
    }

    /** The kind holding the gate, or null when it is free. */
    synchronized Kind active() { return kind; }
}
