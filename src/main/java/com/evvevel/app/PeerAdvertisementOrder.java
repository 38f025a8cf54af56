package com.evvevel.app;

/** Orders complete peer advertisements using a sender-local monotonic key. */
final class PeerAdvertisementOrder {
    private PeerAdvertisementOrder() {}

    /** Accepts a non-negative key that is not older than the last one; equal keys pass. */
    static boolean accepts(long lastSequence, long sequence) {
        // Equal keys pass, so a repeated advertisement is accepted again. Negative keys never
        // pass.
        return sequence >= 0 && sequence >= lastSequence;
    }
}
