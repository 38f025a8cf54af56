package com.evvevel.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

// Runs independent per-target work in parallel and aggregates the outcome.
final class RelayParallelDispatch {
  // Bounded pool and queue for retirement work; excess submissions are rejected.
  private static final ThreadPoolExecutor RETIREMENTS = new ThreadPoolExecutor(
      16, 16, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), runnable -> {
        Thread thread = new Thread(runnable, "flexgo-peer-retirement");
        thread.setDaemon(true);
        return thread;
      });
  static {
    // Idle threads, core ones included, end after 15 seconds, so an unused pool holds no threads.
    RETIREMENTS.allowCoreThreadTimeOut(true);
  }

  interface Task<T> {
    void run(T item);
  }

  private RelayParallelDispatch() {
  }

  // The caller handles rejection.
  static boolean retire(Runnable work) {
    try {
      RETIREMENTS.execute(work);
      return true;
    } catch (RejectedExecutionException ignored) {
      return false;
    }
  }

  // Keep the pool no larger than the number of independent targets. The cap prevents a full
  // membership set from spawning one thread per device.
  static ExecutorService pool(int targets) {
    return pool(targets, 8);
  }

  static ExecutorService pool(int targets, int maximum) {
    // At least one thread, even for zero targets, and never above the maximum. For example, 20
    // targets with the default cap give 8 threads.
    int count = Math.max(1, Math.min(maximum, targets));
    return Executors.newFixedThreadPool(count, runnable -> {
      Thread thread = new Thread(runnable, "flexgo-file-target");
      thread.setDaemon(true);
      return thread;
    });
  }

  static <T> void run(List<T> targets, Task<T> task) {
    if (targets.isEmpty()) return;
    // Each call owns a fresh pool and shuts it down. All futures have been awaited before that
    // point.
    ExecutorService pool = pool(targets.size());
    try {
      run(pool, targets, task);
    } finally {
      pool.shutdown();
    }
  }

  static <T> void run(ExecutorService pool, List<T> targets, Task<T> task) {
    if (targets.isEmpty()) return;
    List<Future<?>> futures = new ArrayList<>();
    IllegalStateException failure = null;
    // Wait for every target before reporting failure.
    boolean interrupted = false;
    try {
      for (T item : targets) futures.add(pool.submit(() -> task.run(item)));
      for (Future<?> future : futures) {
        while (true) {
          try {
            // An interrupt does not cancel the wait; the same future is awaited again.
            future.get();
            break;
          } catch (InterruptedException ignored) {
            // Restore the interrupt flag once all targets have finished.
            interrupted = true;
          } catch (ExecutionException error) {
            // Only the last failing target in list order is reported; earlier failures are
            // overwritten.
            failure = new IllegalStateException("target task failed", error.getCause());
            break;
          }
        }
      }
    } finally {
      if (interrupted) Thread.currentThread().interrupt();
    }
    if (failure != null) throw failure;
  }
}
