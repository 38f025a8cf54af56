/*
 * Static helper that VideoSink.stop() uses to end its decode thread, waiting at most 500 ms before
 * returning.
 */
package com.torvetor.airplay;

/** 停止 worker 线程：interrupt + join(500)，等待时被中断则恢复当前线程的中断标志。 */
final class WorkerThread {

    private WorkerThread() {
    }

    static void stop(Thread t) {
        if (t == null) return;
        t.interrupt();
        try {
            t.join(500);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
