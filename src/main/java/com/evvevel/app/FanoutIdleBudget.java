/*
 * Picks a poll budget: hardExitPolls when no peers are active, otherwise softIdlePolls but at
 * least 1.
 */
package com.evvevel.app;

final class FanoutIdleBudget {
    private FanoutIdleBudget() {
    }

    static int soft(int activePeers, int softIdlePolls, int hardExitPolls) {
        if (activePeers <= 0) {
            return hardExitPolls;
        }
        return Math.max(1, softIdlePolls);
    }
}
