/*
 * Combines field values into hash codes using the multiply-by-31 scheme, and releases a resource
 * by choosing the release call that matches its runtime type. releaseResource tests the types in a
 * fixed order, hands executors to shutdownExecutor, and sends any other type to rejectUnknownType,
 * which throws. shutdownExecutor waits until the executor has terminated, and it keeps the
 * caller's interrupt status.
 */
package com.evvevel.app;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class RollingRate$$ExternalSyntheticBackport0 {
    public static int hashIntsLong(final int first, final int second, final long value) {
        // Example: first=1, second=2, value=0 gives (1*31+2)*31+0 = 1023.
        return (first * 31 + second) * 31 + Long.hashCode(value);
    }

    public static int hashIntsTwoLongs(final int first, final int second, final long third, final long fourth) {
        return ((first * 31 + second) * 31 + Long.hashCode(third)) * 31 + Long.hashCode(fourth);
    }

    public static int hashLongObject(final long value, final Object object) {
        // Unlike the other helpers, the long part is the one multiplied by 31, so the result does
        // not match the other helpers' ordering for the same values.
        return Objects.hashCode(object) + Long.hashCode(value) * 31;
    }

    public static int hashObjectPair(final Object first, final Object second) {
        return Objects.hashCode(first) * 31 + Objects.hashCode(second);
    }

    public static int hashBoolLongObjects(final boolean flag, final long value, final Object first, final Object second) {
        return ((Boolean.hashCode(flag) * 31 + Long.hashCode(value)) * 31 + Objects.hashCode(first)) * 31 + Objects.hashCode(second);
    }

    public static void releaseResource(final Object resource) throws Exception {
        // AutoCloseable is tested first, so an object that is AutoCloseable and also one of the
        // later types is closed, not recycled or released.
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable)resource).close();
        }
        else if (resource instanceof ExecutorService) {
            shutdownExecutor((ExecutorService)resource);
        }
        else if (resource instanceof TypedArray) {
            ((TypedArray)resource).recycle();
        }
        else if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever)resource).release();
        }
        else if (resource instanceof MediaDrm) {
            ((MediaDrm)resource).release();
        }
        else {
            // A null resource fails every instanceof test and ends up here, so it also throws
            // IllegalArgumentException.
            rejectUnknownType(resource);
        }
    }

    public static void shutdownExecutor(final ExecutorService executorService) {
        // The shared common pool is left running and is never shut down.
        if (executorService == ForkJoinPool.commonPool()) {
            return;
        }
        boolean terminated = executorService.isTerminated();
        if (terminated) {
            return;
        }
        // shutdown lets queued tasks finish, and the loop below waits one day at a time until the
        // executor reports termination.
        executorService.shutdown();
        boolean interrupted = false;
        while (!terminated) {
            try {
                terminated = executorService.awaitTermination(1L, TimeUnit.DAYS);
            }
            catch (InterruptedException ex) {
                // The first interrupt moves to shutdownNow to cancel running tasks, and later
                // interrupts only continue the wait.
                if (!interrupted) {
                    executorService.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // The interrupt is swallowed while waiting, so it is set again here for the caller to
            // see.
            Thread.currentThread().interrupt();
        }
    }

    public static void rejectUnknownType(final Object resource) {
        throw new IllegalArgumentException();
    }
}
