package com.evvevel.app;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.function.Supplier;

/** Thread-safe owner of one FlexGO experience shared within a process. */
final class FlexGoExperienceStore<T> {
    /**
     * Weak, so the store never keeps a host alive; a collected host reads as null.
     */
    private WeakReference<Object> host = new WeakReference<>(null);
    private T current;

    /** Creates the value if needed and records the attaching host weakly. */
    synchronized T attach(Object attachingHost,
                          Supplier<T> creator) {
        if (attachingHost == null || creator == null) {
            throw new IllegalArgumentException("host required");
        }
        getOrCreate(creator);
        // The latest attach replaces any earlier host, while an existing value is reused.
        host = new WeakReference<>(attachingHost);
        return current;
    }

    /** Returns the current value, creating it if absent. */
    synchronized T getOrCreate(Supplier<T> creator) {
        // A creator returning null throws and leaves the store empty.
        if (current == null) current = Objects.requireNonNull(creator.get());
        return current;
    }

    /** Detaches only when both value and host still match; {@code keep} retains the value. */
    synchronized boolean detach(T expected, Object expectedHost, boolean keep) {
        // Reference comparisons; a null expectedHost also matches a cleared or collected host.
        if (current != expected || host.get() != expectedHost) return false;
        host.clear();
        if (!keep) current = null;
        return true;
    }

    /** Removes and returns the current value, or null if there is none. */
    synchronized T take() {
        T taken = current;
        current = null;
        host.clear();
        return taken;
    }

    /** Clears the store only if the given value is still current. */
    synchronized void discard(T expected) {
        if (current != expected) return;
        current = null;
        host.clear();
    }
}
