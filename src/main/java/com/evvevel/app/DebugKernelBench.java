/*
 * Times a parity kernel and a pyramid residual kernel over fixed geometries and returns timings
 * and CRC32 checksums as JSON. Each kernel's constructor fills its input with a deterministic
 * pattern. measure then warms the kernel up, sizes a batch and takes 21 timed samples. All timing
 * shares one 60-second deadline counted from the start of run, and checkDeadline aborts with
 * InterruptedException once it passes or the thread is interrupted.
 */
package com.evvevel.app;

import java.util.Arrays;
import java.util.Locale;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-process timing probe for the parity and residual kernels. Fixtures,
 * scratch buffers and batch size are set up outside the timed region.
 */
final class DebugKernelBench {
    /**
     * Every kernel result is XORed in here and reported at the end, so the work of each call is
     * used and observed.
     */
    private static volatile int blackhole;

    private DebugKernelBench() {}

    static JSONObject run() throws Exception {
        long start = System.nanoTime();
        long deadline = start + 60_000_000_000L;
        JSONObject result = new JSONObject()
                .put("probe", "java-kernel-only-control")
                .put("warmup_ms", 150)
                .put("samples", 21)
                .put("target_sample_ms", 10)
                .put("maximum_batch", 64)
                .put("allocation_in_timed_kernel", false)
                .put("scope", "Preallocated parity and spatial-mean/residual kernels only; "
                        + "excludes zlib, UDP, capture, GPU and UI. Not end-to-end video speed.");
        JSONArray cases = new JSONArray();
        JSONArray checksums = new JSONArray();
        result.put("cases", cases).put("validation", checksums);

        // Each triple is k data shards, r parity shards and the shard size in bytes.
        for (int[] value : new int[][]{{20, 3, 1152}, {16, 48, 128}, {48, 16, 64}}) {
            cases.put(measure(new Parity(value[0], value[1], value[2]), deadline)
                    .put("kind", "rs-parity").put("k", value[0]).put("r", value[1])
                    .put("size", value[2]));
        }
        for (int[] value : new int[][]{{320, 180}, {640, 360}, {1280, 720}}) {
            cases.put(measure(new Residual(value[0], value[1], 8), deadline)
                    .put("kind", "rgb-residual").put("width", value[0])
                    .put("height", value[1]).put("qstep", 8));
        }
        // Small validation geometries cover ragged edges.
        for (int[] value : new int[][]{{17, 13, 1}, {19, 11, 64}}) {
            // Run once without timing. qstep 1 and 64 vary the rounding divisor, and the odd
            // widths and heights leave partial blocks at scales 8, 4 and 2.
            Residual residual = new Residual(value[0], value[1], value[2]);
            residual.apply();
            checksums.put(residual.checksums().put("width", value[0]).put("height", value[1])
                    .put("qstep", value[2]));
        }
        return result.put("elapsed_ms", (System.nanoTime() - start) / 1e6)
                .put("state", "finished").put("blackhole", blackhole);
    }

    private static JSONObject measure(Kernel kernel, long deadline) throws Exception {
        // Warmup lasts 150 ms or until the deadline. The do-while calls the kernel at least once
        // even if the deadline has already passed, and the check after it then throws.
        long warmupUntil = Math.min(deadline, System.nanoTime() + 150_000_000L);
        do { blackhole ^= kernel.apply(); } while (System.nanoTime() < warmupUntil);
        checkDeadline(deadline);

        long calibrateStart = System.nanoTime();
        for (int i = 0; i < 3; i++) blackhole ^= kernel.apply();
        double oneOpMs = (System.nanoTime() - calibrateStart) / 3e6;
        // The batch aims at about 10 ms per sample, within 1 to 64 calls. 0.5 ms per call gives
        // 20, 0.1 ms gives 100 and is capped at 64, and 20 ms gives 1. A zero reading is raised to
        // 1e-6 so the division stays finite.
        int batch = Math.max(1, Math.min(64, (int) Math.ceil(10.0 / Math.max(1e-6, oneOpMs))));
        double[] samples = new double[21];
        for (int sample = 0; sample < samples.length; sample++) {
            checkDeadline(deadline);
            long nanos = System.nanoTime();
            for (int i = 0; i < batch; i++) blackhole ^= kernel.apply();
            samples[sample] = (System.nanoTime() - nanos) / (1e6 * batch);
        }
        double[] sorted = samples.clone();
        Arrays.sort(sorted);
        JSONArray values = new JSONArray();
        for (double sample : samples) values.put(sample);
        // With 21 samples, p50 is sorted[10], the median, and p95 is sorted[(int) (0.95 * 20)] =
        // sorted[19], the second-largest value; samples_ms_per_op keeps measured order because
        // only the copy was sorted.
        return kernel.checksums().put("batch", batch)
                .put("p50_ms_per_op", sorted[sorted.length / 2])
                .put("p95_ms_per_op", sorted[(int) (0.95 * (sorted.length - 1))])
                .put("samples_ms_per_op", values);
    }

    private static void checkDeadline(long deadline) throws InterruptedException {
        // isInterrupted reads the flag without clearing it, so the cancel stays visible to the
        // caller.
        if (Thread.currentThread().isInterrupted() || System.nanoTime() >= deadline) {
            throw new InterruptedException("kernel probe deadline/cancel");
        }
    }

    /**
     * apply runs one full pass over preallocated buffers and returns a value derived from its
     * output; checksums digests the buffers as that pass left them.
     */
    interface Kernel {
        int apply();
        JSONObject checksums() throws Exception;
    }

    /** Erasure-coded parity generation. */
    private static final class Parity implements Kernel {
        final int k;
        final int r;
        final int size;
        final byte[][] matrix;
        final byte[][] shards;

        Parity(int k, int r, int size) {
            this.k = k;
            this.r = r;
            this.size = size;
            matrix = ErasureCode.matrix(k, r);
            // Rows 0 to k-1 hold data and rows k to k+r-1 receive parity, so matrix must have at
            // least k+r rows.
            shards = new byte[r + k][size];
            for (int row = 0; row < k; row++) {
                for (int col = 0; col < size; col++) {
                    shards[row][col] = (byte) (row * 73 + col * 29 + (col >> 3) * 11 + 19);
                }
            }
        }

        @Override public int apply() {
            for (int row = k; row < k + r; row++) {
                // Each parity row is passed its matrix row, the whole shard array, k and its own
                // output shard, so the pass writes into existing buffers.
                ErasureCode.combine(matrix[row], shards, k, shards[row]);
            }
            return (shards[k][0] & 0xFF) ^ ((shards[k + r - 1][size - 1] & 0xFF) << 8);
        }

        @Override public JSONObject checksums() throws Exception {
            CRC32 parity = new CRC32();
            for (int row = k; row < k + r; row++) parity.update(shards[row]);
            return new JSONObject().put("parity_crc32", hex(parity));
        }
    }

    /** Pyramid block mean, prediction and residual pass. */
    private static final class Residual implements Kernel {
        /**
         * Layer 0 is the coarsest, with 8x8 blocks, down to layer 3 at single pixels; each scale
         * is half the one before, which the parent lookup relies on.
         */
        final int[] scales = {8, 4, 2, 1};
        final int width;
        final int height;
        final int qstep;
        final int[] source;
        final int[] widths = new int[4];
        final int[] heights = new int[4];
        final int[][] reconstructed = new int[4][];
        final byte[][] residual = new byte[4][];

        Residual(int width, int height, int qstep) {
            this.width = width;
            this.height = height;
            this.qstep = qstep;
            source = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int r = (x * 13 + y * 7 + ((x >> 3) * 19)) & 0xFF;
                    int g = (x * 3 + y * 17 + ((y >> 2) * 11)) & 0xFF;
                    int b = (x * 23 + y * 5 + ((x ^ y) * 3)) & 0xFF;
                    source[y * width + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
            }
            for (int layer = 0; layer < 4; layer++) {
                int scale = scales[layer];
                // Ceiling division keeps partial edge blocks: width 17 gives 3, 5, 9 and 17 cells
                // across the four layers.
                widths[layer] = (width + scale - 1) / scale;
                heights[layer] = (height + scale - 1) / scale;
                reconstructed[layer] = new int[widths[layer] * heights[layer]];
                // Six bytes per cell: three channels, each a 16-bit zigzag value stored low byte
                // first.
                residual[layer] = new byte[widths[layer] * heights[layer] * 6];
            }
        }

        @Override public int apply() {
            for (int layer = 0; layer < 4; layer++) {
                int scale = scales[layer];
                int layerWidth = widths[layer];
                int layerHeight = heights[layer];
                int step = layer == 0 ? 1 : qstep;
                int write = 0;
                for (int gy = 0; gy < layerHeight; gy++) {
                    for (int gx = 0; gx < layerWidth; gx++) {
                        int x0 = gx * scale;
                        int y0 = gy * scale;
                        int x1 = Math.min(width, x0 + scale);
                        int y1 = Math.min(height, y0 + scale);
                        // Edge cells are clipped to the image, so count can be below scale*scale;
                        // at width 17 and scale 8 the last column of cells is one pixel wide.
                        int count = (x1 - x0) * (y1 - y0);
                        int redSum = 0;
                        int greenSum = 0;
                        int blueSum = 0;
                        for (int y = y0; y < y1; y++) {
                            int row = y * width;
                            for (int x = x0; x < x1; x++) {
                                int pixel = source[row + x];
                                redSum += (pixel >>> 16) & 0xFF;
                                greenSum += (pixel >>> 8) & 0xFF;
                                blueSum += pixel & 0xFF;
                            }
                        }
                        // The parent cell in the previous layer, at half the grid coordinates,
                        // covers this cell because scales halve; layer 0 has no parent and
                        // predicts zero, so its baseline is 0 and its step is 1.
                        int predicted = layer == 0 ? 0 : reconstructed[layer - 1][
                                (gy / 2) * widths[layer - 1] + gx / 2];
                        int value = 0xFF000000;
                        for (int channel = 0; channel < 3; channel++) {
                            int sum = channel == 0 ? redSum : channel == 1 ? greenSum : blueSum;
                            int baseline = (predicted >>> ((2 - channel) * 8)) & 0xFF;
                            int diff = sum - baseline * count;
                            int q;
                            int denominator = step * count;
                            // Layer 0 rounds the mean half up; later layers round diff /
                            // (step*count) half away from zero. Example: count 4, step 8, sum 400
                            // and baseline 90 give diff 40, denominator 32, q = (40 + 16) / 32 = 1
                            // and a reconstruction of 98.
                            if (layer == 0) q = (sum + count / 2) / count;
                            else q = diff >= 0
                                    ? (diff + denominator / 2) / denominator
                                    : -((-diff + denominator / 2) / denominator);
                            // Zigzag maps 0, -1, 1, -2, 2 to 0, 1, 2, 3, 4, so small values of
                            // either sign stay small.
                            int zigzag = q >= 0 ? q * 2 : -q * 2 - 1;
                            residual[layer][write++] = (byte) zigzag;
                            residual[layer][write++] = (byte) (zigzag >>> 8);
                            // The next layer predicts from this clamped, quantised reconstruction
                            // rather than from the exact mean.
                            value |= Math.max(0, Math.min(255, baseline + q * step))
                                    << ((2 - channel) * 8);
                        }
                        reconstructed[layer][gy * layerWidth + gx] = value;
                    }
                }
            }
            // Layer 3 has one cell per pixel, so source.length - 1 is its last cell.
            return reconstructed[3][source.length - 1] ^ (residual[3][0] & 0xFF);
        }

        @Override public JSONObject checksums() throws Exception {
            CRC32 residualCrc = new CRC32();
            CRC32 imageCrc = new CRC32();
            for (byte[] block : residual) residualCrc.update(block);
            for (int[] block : reconstructed) {
                for (int value : block) {
                    // CRC32.update(int) uses only the low eight bits, so these four calls feed
                    // each ARGB value low byte first.
                    imageCrc.update(value);
                    imageCrc.update(value >>> 8);
                    imageCrc.update(value >>> 16);
                    imageCrc.update(value >>> 24);
                }
            }
            return new JSONObject().put("residual_crc32", hex(residualCrc))
                    .put("reconstructed_argb_le_crc32", hex(imageCrc));
        }
    }

    private static String hex(CRC32 value) {
        return String.format(Locale.ROOT, "%08x", value.getValue());
    }
}
