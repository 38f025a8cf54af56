// Stand-in for the device's screen capture, which a desktop JVM under Robolectric lacks: there the
// encoder has no input Surface for a virtual display to draw into. It plays the part of display
// plus surface: at the encoder's frame rate it puts frames of a colour card (CaptureColorPattern's
// colours, one per second) into the encoder's input buffers, as a minimal H.264 Baseline stream
// (SPS/PPS, an IDR per card, all-skip P frames), because Robolectric's MediaCodec passes its
// input through unchanged. The encoder, the service and the network code stay the app's own.
package com.evvevel.app;

import android.media.MediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

final class HostScreenCapture implements AutoCloseable {
    private final MediaCodec codec;
    private final int mbWidth, mbHeight, fps;
    private final Thread worker;
    private volatile boolean closed;

    private HostScreenCapture(MediaCodec codec, int width, int height, int fps) {
        this.codec = codec; mbWidth = width / 16; mbHeight = height / 16; this.fps = fps;
        worker = new Thread(this::run, "flexgo-host-screen");
        worker.setDaemon(true);
    }

    static AutoCloseable start(MediaCodec codec, int width, int height, int fps) {
        HostScreenCapture capture = new HostScreenCapture(codec, width, height, fps);
        capture.worker.start();
        return capture;
    }

    private void run() {
        try {
            queue(concat(nal(0x67, sps()), nal(0x68, pps())), MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            long frame = 0; int idr = 0;
            while (!closed) {
                boolean key = frame % fps == 0;
                int color = CaptureColorPattern.COLORS[(int) (frame / fps) % CaptureColorPattern.COLORS.length];
                queue(key ? nal(0x65, idr(idr++, color)) : nal(0x41, skip((int) (frame % fps) % 16)),
                        key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                frame++;
                Thread.sleep(1000L / fps);
            }
        } catch (InterruptedException | RuntimeException ended) {
            // The encoder was stopped or released under the capture.
        }
    }

    private void queue(byte[] unit, int flags) throws InterruptedException {
        while (!closed) {
            int index = codec.dequeueInputBuffer(10_000);
            if (index < 0) { Thread.sleep(5); continue; }
            ByteBuffer buffer = codec.getInputBuffer(index);
            buffer.clear();
            buffer.put(unit);
            codec.queueInputBuffer(index, 0, unit.length, System.nanoTime() / 1000L, flags);
            return;
        }
    }

    private byte[] sps() {
        Bits b = new Bits();
        b.u(8, 66).u(8, 0xC0).u(8, 40).ue(0).ue(0).ue(2).ue(1).u(1, 0)
                .ue(mbWidth - 1).ue(mbHeight - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0);
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0)
                .u(1, 0).u(1, 0).u(1, 0);
        return b.trailing();
    }

    /**
     * The first macroblock is I_PCM with the card's colour converted to BT.601 limited range; the others predict it
     * (Intra 16x16 DC, no residual), so the picture stays small, as an encoder's picture of a flat card is.
     */
    private byte[] idr(int id, int argb) {
        int r = (argb >> 16) & 255, g = (argb >> 8) & 255, bl = argb & 255;
        int y = clamp(16 + (66 * r + 129 * g + 25 * bl + 128) / 256);
        int cb = clamp(128 + (-38 * r - 74 * g + 112 * bl + 128) / 256);
        int cr = clamp(128 + (112 * r - 94 * g - 18 * bl + 128) / 256);
        Bits b = new Bits();
        b.ue(0).ue(7).ue(0).u(4, 0).ue(id % 65536).u(1, 0).u(1, 0).se(0);
        b.ue(25).align();
        for (int i = 0; i < 256; i++) b.u(8, y);
        for (int i = 0; i < 64; i++) b.u(8, cb);
        for (int i = 0; i < 64; i++) b.u(8, cr);
        for (int mb = 1; mb < mbWidth * mbHeight; mb++) {
            // I_16x16_2_0_0, chroma DC, no qp change; an empty DC block whose coeff_token table follows nC, which is
            // 16 beside the I_PCM macroblock.
            b.ue(3).ue(0).se(0);
            if (mb == 1 || mb == mbWidth) b.u(6, 3); else b.u(1, 1);
        }
        return b.trailing();
    }

    /** A P slice whose macroblocks all repeat the reference picture. */
    private byte[] skip(int frameNum) {
        Bits b = new Bits();
        b.ue(0).ue(5).ue(0).u(4, frameNum).u(1, 0).u(1, 0).u(1, 0).se(0).ue(mbWidth * mbHeight);
        return b.trailing();
    }

    private static int clamp(int v) { return Math.max(1, Math.min(254, v)); }

    /** Start code, header byte, then the payload with emulation prevention. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 64);
        out.write(0); out.write(0); out.write(0); out.write(1); out.write(header);
        int zeros = 0;
        for (byte value : rbsp) {
            if (zeros >= 2 && (value & 0xff) <= 3) { out.write(3); zeros = 0; }
            out.write(value);
            zeros = value == 0 ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current, count;
        Bits u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >>> i) & 1);
                if (++count == 8) { out.write(current); current = 0; count = 0; }
            }
            return this;
        }
        Bits ue(int value) {
            int code = value + 1, length = 32 - Integer.numberOfLeadingZeros(code);
            return u(length - 1, 0).u(length, code);
        }
        Bits se(int value) { return ue(value <= 0 ? -2 * value : 2 * value - 1); }
        Bits align() { while (count != 0) u(1, 0); return this; }
        byte[] trailing() { u(1, 1); align(); return out.toByteArray(); }
    }

    @Override public void close() {
        closed = true;
        worker.interrupt();
        try { worker.join(500); } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }
}
