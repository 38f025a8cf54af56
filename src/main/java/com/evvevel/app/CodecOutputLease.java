package com.evvevel.app;

import java.util.concurrent.atomic.AtomicReference;

/** At-most-once return of a codec output buffer index. */
final class CodecOutputLease<C> {
    enum State { HELD, RETURN_UNKNOWN, RETURNED }
    interface Return<C> { void call(C owner, int index, boolean render, long pts); }

    private final C owner;
    private final int index;
    private final AtomicReference<State> state = new AtomicReference<>(State.HELD);

    CodecOutputLease(C owner, int index) {
        // A null owner or a negative index is rejected before any state exists.
        if (owner == null || index < 0)
            throw new IllegalArgumentException("invalid output owner/index");
        this.owner = owner;
        this.index = index;
    }

    /**
     * Once a release has been attempted, a thrown return outcome is terminal:
     * the state stays RETURN_UNKNOWN and a second release is rejected.
     */
    void release(boolean render, long presentationTimeNs, Return<C> call) {
        if (call == null) throw new IllegalArgumentException("missing return operation");
        // The compare-and-set lets exactly one caller attempt the return. If the call throws, the
        // state is never set to RETURNED.
        if (!state.compareAndSet(State.HELD, State.RETURN_UNKNOWN))
            throw new IllegalStateException("output return already attempted");
        call.call(owner, index, render, presentationTimeNs);
        state.set(State.RETURNED);
    }

    State state() { return state.get(); }
}
