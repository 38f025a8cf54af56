/*
 * Serves random-access reads over a source of known length by splitting each request into 128 KiB
 * blocks. Each block comes from a two-slot in-memory memo, from the disk file when its index lies
 * in a recorded run, or otherwise from the fetcher. Fetched blocks are written to the file at
 * their source offset and merged into the run map, so the file mirrors source positions and may
 * hold gaps. A per-block stripe lock keeps two readers from fetching the same block at once, while
 * the file's own lock guards the file, the runs and the memo. close() retires the cache and
 * deletes the file, and later calls then fail in check().
 */
package com.evvevel.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Sparse file cache filled by independent positional fetches. Only ranges
 * backed by bytes actually fetched from the source are marked valid.
 */
final class SparseMediaCache implements AutoCloseable {
    /**
     * Block n covers source bytes from n*131072 up to the next block or to length, and reads,
     * coverage and the memo all work in whole blocks.
     */
    static final int BLOCK_BYTES = 128 * 1024;

    interface Fetcher {
        /** Return exactly {@code length} bytes or throw. */
        byte[] read(long sourceOffset, int length) throws IOException;
    }

    private final File path;
    private final long length;
    private final Fetcher fetcher;
    private final RandomAccessFile disk;
    /**
     * Runs of blocks known to be on disk, keyed by first block index and mapping to the last index
     * inclusive, so blocks 0 to 5 form the single entry 0→5; guarded by the disk lock.
     */
    private final java.util.NavigableMap<Long, Long> complete =
            new java.util.TreeMap<>();
    /**
     * Stripe locks chosen by block % 64: the same block always maps to the same lock, so only one
     * fetch per block is in flight, while blocks 64 apart share a lock and wait on each other.
     */
    private final Object[] loading = new Object[64];
    /**
     * Memo slot is block % 2, so two adjacent blocks can both stay in memory; recentIndices
     * records which block each slot holds, and -1 means empty because no block index is negative.
     */
    private final byte[][] recentBlocks = new byte[2][];
    private final long[] recentIndices = { -1, -1 };
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * fetchedBytes counts whole blocks pulled from the source, cachedBytes the bytes currently
     * recorded as on disk (compared with length by complete()), and diskReadBytes whole blocks
     * read back from the file.
     */
    final AtomicLong fetchedBytes = new AtomicLong();
    final AtomicLong cachedBytes = new AtomicLong();
    // Requested bytes served without a fetch from the source.
    final AtomicLong cacheHitBytes = new AtomicLong();
    final AtomicLong diskReadBytes = new AtomicLong();
    private volatile boolean diskAvailable = true;

    SparseMediaCache(File path, long length, Fetcher fetcher)
            throws IOException {
        if (length <= 0 || path == null || fetcher == null) {
            throw new IllegalArgumentException("cache source");
        }
        this.path = path;
        this.length = length;
        this.fetcher = fetcher;
        for (int i = 0; i < loading.length; i++) loading[i] = new Object();
        disk = new RandomAccessFile(path, "rw");
    }

    long length() {
        return length;
    }

    /**
     * Returns 0 for a zero request, -1 at or past the end, otherwise the count cut at length,
     * which the loop fills completely or throws; e.g. off 130000 with 10000 requested takes 1072
     * bytes from the end of block 0 and 8928 from block 1, returning 10000.
     */
    int read(long off, byte[] buffer, int bufferOffset, int requested)
            throws IOException {
        if (off < 0 || bufferOffset < 0 || requested < 0
                || bufferOffset > buffer.length - requested) {
            throw new IllegalArgumentException("read bounds");
        }
        // Runs before the empty and end-of-source cases, so a closed cache or an interrupted
        // thread fails even a zero-length read.
        check();
        if (requested == 0) return 0;
        if (off >= length) return -1;
        int wanted = (int) Math.min(requested, length - off);
        for (int done = 0; done < wanted; ) {
            // Checked again for each block so a close or interrupt stops a multi-block read
            // between blocks.
            check();
            long pos = off + done;
            long block = pos / BLOCK_BYTES;
            int inside = (int) (pos % BLOCK_BYTES);
            int wantedInBlock = (int) Math.min(
                    wanted - done, BLOCK_BYTES - inside);
            byte[] data = block(block, wantedInBlock);
            System.arraycopy(data, inside,
                    buffer, bufferOffset + done, wantedInBlock);
            done += wantedInBlock;
        }
        return wanted;
    }

    /**
     * Returns the whole block, which is shorter for the last block (with length 300000, block 2
     * starts at 262144 and holds 37856 bytes). streamBytes is only the part the caller asked for
     * and feeds cacheHitBytes. The array may be a memo slot's own, and read() only copies from it.
     */
    private byte[] block(long block, int streamBytes) throws IOException {
        long sourceOffset = block * BLOCK_BYTES;
        int blockLength = (int) Math.min(BLOCK_BYTES, length - sourceOffset);
        int recent = (int) (block % recentBlocks.length);
        synchronized (loading[(int) (block % loading.length)]) {
            synchronized (disk) {
                check();
                if (recentIndices[recent] == block) {
                    cacheHitBytes.addAndGet(streamBytes);
                    return recentBlocks[recent];
                }
                // Coverage is consulted only while the disk has not failed, since a failed write
                // clears every run.
                if (diskAvailable && covered(block)) try {
                    byte[] cached = new byte[blockLength];
                    disk.seek(sourceOffset);
                    disk.readFully(cached);
                    diskReadBytes.addAndGet(blockLength);
                    cacheHitBytes.addAndGet(streamBytes);
                    recentIndices[recent] = block;
                    recentBlocks[recent] = cached;
                    return cached;
                } catch (IOException cacheIo) {
                    // The source is authoritative; on a disk read failure drop
                    // this block's coverage and fetch it again.
                    removeCoverage(block);
                    cachedBytes.addAndGet(-blockLength);
                }
            }
            // Do not hold the file-wide lock across remote I/O, so a hung
            // fetch cannot keep close() waiting.
            byte[] data = fetcher.read(sourceOffset, blockLength);
            // The whole block must come back; a null or short result fails the read and nothing is
            // recorded.
            if (data == null || data.length != blockLength) {
                throw new IOException("source range incomplete");
            }
            fetchedBytes.addAndGet(blockLength);
            synchronized (disk) {
                // Checked again after the fetch because close() may have run meanwhile; throwing
                // here keeps the data from being written to a closed file.
                check();
                if (diskAvailable) try {
                    disk.seek(sourceOffset);
                    disk.write(data);
                    // Coverage and cachedBytes change only after the write returns, so a failed
                    // write never marks the block.
                    addCoverage(block);
                    cachedBytes.addAndGet(blockLength);
                } catch (IOException cacheIo) {
                    // Deliver bytes already read; stop using the disk without
                    // pretending the cache has them.
                    diskAvailable = false;
                    complete.clear();
                    cachedBytes.set(0);
                }
                // The memo is filled even after the disk has failed, so repeated reads of this
                // block still skip a fetch.
                recentIndices[recent] = block;
                recentBlocks[recent] = data;
            }
            return data;
        }
    }

    /**
     * Each written block adds its full length once and a dropped block subtracts it, so this
     * equals length only when every block is on disk.
     */
    boolean complete() {
        return cachedBytes.get() == length;
    }

    /** True only when the first targetByte bytes (capped at length) are on disk. */
    boolean hasPrefix(long targetByte) {
        synchronized (disk) {
            Long first = complete.get(0L);
            return targetByte > 0 && diskAvailable && !closed.get()
                    && first != null
                    && first >= (Math.min(targetByte, length) - 1) / BLOCK_BYTES;
        }
    }

    File completeFile() throws IOException {
        check();
        if (!complete()) throw new IOException("cache incomplete");
        return path;
    }

    private boolean covered(long block) {
        java.util.Map.Entry<Long, Long> before = complete.floorEntry(block);
        return before != null && before.getValue() >= block;
    }

    /**
     * Joins the run before when it ends at or next to block, then the run after when it starts
     * within one of the new end; e.g. runs 0→2 and 4→5 plus block 3 become 0→5.
     */
    private void addCoverage(long block) {
        long start = block;
        long end = block;
        java.util.Map.Entry<Long, Long> before = complete.floorEntry(block);
        if (before != null && before.getValue() + 1 >= block) {
            start = before.getKey();
            end = Math.max(end, before.getValue());
            complete.remove(before.getKey());
        }
        java.util.Map.Entry<Long, Long> after = complete.ceilingEntry(block);
        if (after != null && after.getKey() <= end + 1) {
            end = Math.max(end, after.getValue());
            complete.remove(after.getKey());
        }
        complete.put(start, end);
    }

    /**
     * Splits the run holding block around it, e.g. 0→5 minus block 3 leaves 0→2 and 4→5; a block
     * in no run changes nothing.
     */
    private void removeCoverage(long block) {
        java.util.Map.Entry<Long, Long> run = complete.floorEntry(block);
        if (run == null || run.getValue() < block) return;
        long start = run.getKey(), end = run.getValue();
        complete.remove(start);
        if (start < block) complete.put(start, block - 1);
        if (end > block) complete.put(block + 1, end);
    }

    private void check() throws IOException {
        // An interrupted thread gets the same terminal signal as a closed cache.
        if (closed.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("cache retired");
        }
    }

    @Override
    public void close() throws IOException {
        // compareAndSet lets only the first call tear down; repeated or concurrent calls return at
        // once.
        if (closed.compareAndSet(false, true)) {
            // Holding the disk lock ensures no memo hit, disk read or write is half done when the
            // file closes; fetches in flight hold no disk lock and fail at their next check().
            synchronized (disk) {
                Arrays.fill(recentBlocks, null);
                complete.clear();
                disk.close();
            }
            // If the delete fails now, the file is queued for removal when the JVM exits.
            if (path.exists() && !path.delete()) path.deleteOnExit();
        }
    }
}
