/*
 * Implements a systematic Reed-Solomon erasure code over GF(256) with reducing polynomial 0x11d: k
 * data shards plus n parity shards, where each parity byte is a field-weighted XOR sum of the data
 * bytes at the same offset. matrix builds the generator. recover rebuilds missing data shards by
 * inverting the generator rows of the first k present shards. recoverReduced solves only a
 * lost×lost system drawn from parity rows. Generators, inverses and recovery transforms live in
 * small LRU maps guarded by the class monitor, and per-scalar multiplication rows are built
 * lazily.
 */
package com.evvevel.app;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

final class ErasureCode {
    /**
     * MUL holds one 256-entry product table per scalar, filled on first use by multiplicationRow;
     * the atomic array lets readers see a published row without taking a lock.
     */
    private static final int POLY = 0x11d; private static final AtomicReferenceArray<byte[]> MUL = new AtomicReferenceArray<>(256);
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];
    /**
     * Keyed by (k << 8) | n, which is unique because validate keeps n below 64. The three caches
     * are plain LinkedHashMaps, so each is touched only under the ErasureCode class monitor, the
     * same lock that static synchronized matrix takes.
     */
    private static final Map<Integer, byte[][]> MATRICES = lru(32);
    /**
     * The cached value is the inverse of the generator rows picked by the bitmask of the first k
     * present shards.
     */
    private static final Map<FullSelection, byte[][]> INVERSES = lru(64);
    /**
     * The known-data and chosen-parity masks together fix the lost×lost matrix, so they suffice as
     * a key.
     */
    private static final Map<ReducedSelection, RecoveryTransform> RECOVERY_TRANSFORMS = lru(64);
    // GF(256) exponent/log tables; EXP is doubled so LOG[a] + LOG[b] needs no modulo
    static {
        // Multiplying by 2 is a left shift, reduced by XOR with 0x11d when it passes 8 bits; this
        // fills LOG for 1..255, while LOG[0] stays 0 and every caller excludes zero before reading
        // it.
        for (int i = 0, value = 1; i < 255; i++) { EXP[i] = value; LOG[value] = i; value <<= 1; if (value >= 256) value ^= POLY; }
        for (int i = 255; i < EXP.length; i++) EXP[i] = EXP[i - 255];
    }
    private ErasureCode() {}
    private record FullSelection(int k, int n, long intact) {}
    private record ReducedSelection(int k, int n, long knownData, long chosenParity) {}

    /**
     * Access-ordered map (third constructor argument true) that drops its least recently used
     * entry once size exceeds limit, so it never holds more than limit entries.
     */
    private static <K, V> Map<K, V> lru(final int limit) {
        return new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { return size() > limit; }
        };
    }
    private static void validate(int k, int n) {
        // k + n is capped at 64 because shard positions are tracked as bits of a long mask; the
        // long cast stops the sum from overflowing int.
        if (k < 1 || n < 0 || (long) k + n > 64) throw new IllegalArgumentException("erasure counts outside 1..64");
    }
    /**
     * Log addition reaches at most 254 + 254 = 508, inside the 512-entry EXP table.
     */
    private static int multiply(int a, int b) {
        return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
    }
    /**
     * Returns the table with row[v] = scalar·v. The unlocked read serves the common case, and the
     * second read under the lock stops two threads from building the same row. Row 0 stays all
     * zero.
     */
    private static byte[] multiplicationRow(int scalar) {
        byte[] row = MUL.get(scalar);
        if (row != null) return row;
        synchronized (MUL) {
            row = MUL.get(scalar);
            if (row == null) { row = new byte[256]; if (scalar != 0) for (int value = 1; value < 256; value++) row[value] = (byte) EXP[LOG[scalar] + LOG[value]]; MUL.set(scalar, row); }
            return row;
        }
    }

    // Systematic generator: identity rows for data shards, then n parity rows
    static synchronized byte[][] matrix(int k, int n) {
        // Cached arrays are returned as they are and shared between callers, so no caller may
        // write into them.
        validate(k, n); int key = (k << 8) | n; byte[][] cached = MATRICES.get(key); if (cached != null) return cached;
        // Reflective allocation gives a zero-filled (k + n)×k byte matrix, so only the diagonal
        // ones need writing.
        byte[][] out = (byte[][]) Array.newInstance(byte.class, k + n, k);
        for (int i = 0; i < k; i++) out[i][i] = 1;
        if (n != 0) {
            int[] pivotWeight = new int[k];
            // Data shard i acts as a polynomial's value at point i; pivotWeight[p] is the product
            // of (p ^ other) over the other data points, since XOR is subtraction in GF(256).
            for (int point = 0; point < k; point++) { int weight = 1; for (int other = 0; other < k; other++) if (other != point) weight = multiply(weight, point ^ other); pivotWeight[point] = weight; }
            for (int row = k; row < out.length; row++) {
                // Parity row r is evaluated at point r; suffixProduct multiplies (r ^ j) over
                // every data point j and is never zero because r ≥ k.
                int suffixProduct = 1; for (int pivot = 0; pivot < k; pivot++) suffixProduct = multiply(suffixProduct, row ^ pivot);
                // Each entry is the Lagrange basis value suffixProduct / ((r ^ p)·pivotWeight[p]),
                // with division done as multiplication by EXP[255 - LOG[x]]. For k = 2, n = 1:
                // pivotWeight is {1, 1} and suffixProduct = 2·3 = 6, so the parity row is {6/2,
                // 6/3} = {3, 2}.
                for (int pivot = 0; pivot < k; pivot++) { int factor = multiply(row ^ pivot, pivotWeight[pivot]); int dataWeight = multiply(suffixProduct, EXP[255 - LOG[factor]]); out[row][pivot] = (byte) dataWeight; }
            }
        }
        MATRICES.put(key, out); return out;
    }
    /**
     * Writes into output the XOR sum of coefficients[i]·shards[i] over the first rows shards.
     * Output is zeroed first, and its length sets how many bytes are read from each source.
     */
    static void combine(byte[] coefficients, byte[][] shards, int rows, byte[] output) {
        Arrays.fill(output, (byte) 0);
        for (int row = 0; row < rows; row++) {
            int scalar = coefficients[row] & 255; if (scalar == 0) continue; byte[] source = shards[row];
            if (scalar == 1) for (int i = 0; i < output.length; i++) output[i] ^= source[i];
            else { byte[] products = multiplicationRow(scalar); for (int i = 0; i < output.length; i++) output[i] ^= products[source[i] & 255]; }
        }
    }
    /**
     * Adds scalar·source into output in place, the same accumulate step combine uses, without
     * clearing output.
     */
    private static void addScaled(byte[] output, byte[] source, int scalar) {
        if (scalar == 0) return;
        if (scalar == 1) { for (int i = 0; i < output.length; i++) output[i] ^= source[i]; return; }
        byte[] products = multiplicationRow(scalar); for (int i = 0; i < output.length; i++) output[i] ^= products[source[i] & 255];
    }

    /**
     * Only data shards 0..k-1 are rebuilt; missing parity entries stay null.
     */
    static void recover(byte[][] shards, int k, int n) {
        validate(k, n); if (shards == null || shards.length != k + n) throw new IllegalArgumentException("wrong erasure array size");
        // Returns at once when every data shard is present, even if parity is missing.
        boolean dataComplete = true; for (int i = 0; i < k; i++) dataComplete &= shards[i] != null; if (dataComplete) return;
        byte[][] intact = new byte[k][]; long intactMask = 0; int found = 0, size = -1;
        // Takes the first k present shards in index order; any shards after those are neither used
        // nor size-checked.
        for (int i = 0; i < shards.length && found < k; i++) {
            if (shards[i] == null) continue; if (size < 0) size = shards[i].length;
            if (size <= 0 || shards[i].length != size) throw new IllegalArgumentException("invalid shard size");
            intactMask |= 1L << i; intact[found++] = shards[i];
        }
        if (found < k) throw new IllegalArgumentException("insufficient intact shards");
        FullSelection key = new FullSelection(k, k + n, intactMask); byte[][] inverse;
        synchronized (ErasureCode.class) {
            inverse = INVERSES.get(key);
            if (inverse == null) {
                byte[][] generator = matrix(k, n); byte[][] selected = (byte[][]) Array.newInstance(byte.class, k, k); int selectedRow = 0;
                // Rows are picked in the same index order as the loop above, so selected row j
                // matches intact[j].
                for (int source = 0; source < shards.length && selectedRow < k; source++) if (shards[source] != null) selected[selectedRow++] = generator[source].clone();
                inverse = invert(selected); INVERSES.put(key, inverse);
            }
        }
        // Since intact[j] = Σ G[sel_j][c]·data[c], data row r is inverse[r] combined with the
        // intact shards. Rebuilt shards go only into shards, so later rows still read the original
        // inputs.
        for (int row = 0; row < k; row++) if (shards[row] == null) { byte[] output = shards[row] = new byte[size]; combine(inverse[row], intact, k, output); }
    }

    /**
     * Removes the contributions of known data from as many parity shards as there are losses, then
     * replays a cached elimination to solve for the lost data shards only.
     */
    static void recoverReduced(byte[][] shards, int k, int n) {
        validate(k, n); if (shards == null || shards.length != k + n) throw new IllegalArgumentException("wrong erasure array size");
        long knownData = 0, selectedParity = 0; int lost = 0;
        for (int i = 0; i < k; i++) if (shards[i] == null) lost++; else knownData |= 1L << i;
        if (lost == 0) return;
        int[] lostRows = new int[lost], parityRows = new int[lost]; int lostFound = 0; for (int i = 0; i < k; i++) if (shards[i] == null) lostRows[lostFound++] = i;
        int found = 0, size = -1, parityFound = 0;
        // Present data shards come first in index order, so after they are counted the remaining
        // picks up to k are exactly lost parity shards, which fills parityRows.
        for (int i = 0; i < shards.length && found < k; i++) {
            if (shards[i] == null) continue; if (size < 0) size = shards[i].length;
            if (size <= 0 || shards[i].length != size) throw new IllegalArgumentException("invalid shard size");
            found++; if (i >= k) { parityRows[parityFound++] = i; selectedParity |= 1L << i; }
        }
        if (found < k) throw new IllegalArgumentException("insufficient intact shards");
        ReducedSelection key = new ReducedSelection(k, k + n, knownData, selectedParity); RecoveryTransform transform; byte[][] generator;
        synchronized (ErasureCode.class) {
            // The generator is fetched even when the transform is cached, because the subtraction
            // step below needs it.
            generator = matrix(k, n); transform = RECOVERY_TRANSFORMS.get(key);
            if (transform == null) {
                byte[][] selectedDiagonal = (byte[][]) Array.newInstance(byte.class, lost, lost);
                // Entry [p][c] is the weight of lost data shard c in chosen parity shard p.
                for (int parity = 0; parity < lost; parity++) for (int lostColumn = 0; lostColumn < lost; lostColumn++) selectedDiagonal[parity][lostColumn] = generator[parityRows[parity]][lostRows[lostColumn]];
                transform = new RecoveryTransform(selectedDiagonal); RECOVERY_TRANSFORMS.put(key, transform);
            }
        }
        // Subtract the known data contribution from each chosen parity shard
        byte[][] work = new byte[lost][];
        for (int parity = 0; parity < lost; parity++) {
            // Cloning leaves the caller's parity shard untouched. Example with k = 2, n = 1 and
            // shard 0 lost: work = p ⊕ 2·d1 = 3·d0.
            work[parity] = shards[parityRows[parity]].clone();
            for (int row = 0; row < k; row++) if (shards[row] != null) addScaled(work[parity], shards[row], generator[parityRows[parity]][row] & 255);
        }
        // In that example apply multiplies by the inverse of 3, leaving d0.
        transform.apply(work);
        // After apply, work[c] holds lost data shard c.
        for (int column = 0; column < lost; column++) shards[lostRows[column]] = work[column];
    }

    // Records the Gauss-Jordan steps on the square submatrix so they can be replayed on shard data
    private static final class RecoveryTransform {
        /**
         * For each column this stores the row swapped in, the inverse of the pivot, and
         * elimination[column][row], the multiple of the pivot row removed from every other row.
         */
        final int[] pivots; final byte[] scales; final byte[][] elimination;
        /**
         * Reduces the given matrix to identity in place, so callers pass a freshly built array.
         */
        RecoveryTransform(byte[][] matrix) {
            int n = matrix.length; pivots = new int[n]; scales = new byte[n]; elimination = (byte[][]) Array.newInstance(byte.class, n, n);
            for (int column = 0; column < n; column++) {
                // The search starts at the current column because rows above it already hold
                // finished pivots; an all-zero column means the system has no unique solution.
                int pivot = column; while (pivot < n && matrix[pivot][column] == 0) pivot++; if (pivot == n) throw new IllegalArgumentException("singular erasure matrix");
                pivots[column] = pivot; byte[] temporary = matrix[column]; matrix[column] = matrix[pivot]; matrix[pivot] = temporary;
                int inverseScale = EXP[255 - LOG[matrix[column][column] & 255]]; scales[column] = (byte) inverseScale;
                byte[] scaled = multiplicationRow(inverseScale); for (int value = 0; value < n; value++) matrix[column][value] = scaled[matrix[column][value] & 255];
                for (int row = 0; row < n; row++) if (row != column) {
                    // Zero factors are recorded too, so apply can walk the same table; the
                    // diagonal entry is never written.
                    int factor = matrix[row][column] & 255; elimination[column][row] = (byte) factor; if (factor == 0) continue;
                    byte[] products = multiplicationRow(factor); for (int value = 0; value < n; value++) matrix[row][value] ^= products[matrix[column][value] & 255];
                }
            }
        }
        /**
         * Replays the recorded swaps, scalings and eliminations on the shard rows in the same
         * order, swapping the array references themselves.
         */
        void apply(byte[][] shards) {
            for (int column = 0; column < shards.length; column++) {
                byte[] temporary = shards[column]; shards[column] = shards[pivots[column]]; shards[pivots[column]] = temporary;
                int scale = scales[column] & 255; if (scale != 1) { byte[] scaled = multiplicationRow(scale); for (int value = 0; value < shards[column].length; value++) shards[column][value] = scaled[shards[column][value] & 255]; }
                for (int row = 0; row < shards.length; row++) if (row != column) addScaled(shards[row], shards[column], elimination[column][row] & 255);
            }
        }
    }

    /**
     * Gauss-Jordan on [source | I]; once every column is reduced, the right half holds the
     * inverse, and source itself is only copied.
     */
    private static byte[][] invert(byte[][] source) {
        int n = source.length; byte[][] matrix = (byte[][]) Array.newInstance(byte.class, n, n * 2);
        for (int row = 0; row < n; row++) { System.arraycopy(source[row], 0, matrix[row], 0, n); matrix[row][row + n] = 1; }
        for (int column = 0; column < n; column++) {
            // A swap happens only when the diagonal is zero, because any nonzero pivot can be
            // normalized.
            if (matrix[column][column] == 0) { int swap = column + 1; while (swap < n && matrix[swap][column] == 0) swap++; if (swap == n) throw new IllegalArgumentException("singular erasure matrix"); byte[] temporary = matrix[column]; matrix[column] = matrix[swap]; matrix[swap] = temporary; }
            byte[] normalize = multiplicationRow(EXP[255 - LOG[matrix[column][column] & 255]]);
            for (int value = 0; value < n * 2; value++) matrix[column][value] = normalize[matrix[column][value] & 255];
            for (int row = 0; row < n; row++) if (row != column) {
                int factor = matrix[row][column] & 255; if (factor == 0) continue;
                byte[] scaledPivot = multiplicationRow(factor); for (int value = 0; value < n * 2; value++) matrix[row][value] ^= scaledPivot[matrix[column][value] & 255];
            }
        }
        // Copies out the right half as the result.
        byte[][] inverse = (byte[][]) Array.newInstance(byte.class, n, n); for (int row = 0; row < n; row++) System.arraycopy(matrix[row], n, inverse[row], 0, n); return inverse;
    }
}
