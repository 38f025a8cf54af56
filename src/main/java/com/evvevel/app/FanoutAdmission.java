/*
 * Holds, fixed after construction, the identity and timing of one admitted fanout unit: session,
 * epoch, generation, pts, creation, deadline and admission times, how many targets accepted it,
 * and its producer and source tag.
 */
package com.evvevel.app;

final class FanoutAdmission {
    final long session;
    final int epoch;
    final int generation;
    final long pts;
    final long createdNs;
    final long deadlineNs;
    final long admittedNs;
    final int acceptedTargets;
    final OrdinaryPDeadlineDiagnostic.Producer producer;
    final ScreenEncoder.FanoutSourceTag tag;

    /**
     * Stores each argument as given, with no checks.
     */
    FanoutAdmission(
        long session,
        int epoch,
        int generation,
        long pts,
        long createdNs,
        long deadlineNs,
        long admittedNs,
        int acceptedTargets,
        OrdinaryPDeadlineDiagnostic.Producer producer,
        ScreenEncoder.FanoutSourceTag tag
    ) {
        this.session = session;
        this.epoch = epoch;
        this.generation = generation;
        this.pts = pts;
        this.createdNs = createdNs;
        this.deadlineNs = deadlineNs;
        this.admittedNs = admittedNs;
        this.acceptedTargets = acceptedTargets;
        this.producer = producer;
        this.tag = tag;
    }
}
