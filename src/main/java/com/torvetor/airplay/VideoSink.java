/*
 * Decodes mirrored video frames with one MediaCodec that renders to a Surface. push(), on the
 * producer thread, starts or restarts the decoder when the codec flag changes or nothing is
 * running, converts length-prefixed frames to start-code form, caches the first parameter sets it
 * sees and, once a full set exists, rebuilds the decoder with them as csd before queuing frames. A
 * thread running loop() feeds queued frames into the codec, renders output and reports
 * display-size changes. Lifecycle methods synchronize on the instance; running and csdConfigured
 * are volatile because loop() and push() read them without the lock.
 */
package com.torvetor.airplay;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * 镜像视频渲染器：把帧转成 Annex-B，从中提取参数集（SPS/PPS/VPS），
 * 在工作线程中经 MediaCodec 解码并渲染到 Surface。
 */
public class VideoSink {

    /**
     * Only a size hint for configure; the displayed size is taken from the decoder's output
     * format.
     */
    private static final int WIDTH_HINT = 1920;
    private static final int HEIGHT_HINT = 1080;

    /**
     * loop() reads this field on each call, so it is always set before running becomes true and a
     * thread is started.
     */
    private MediaCodec codec;
    private Surface surface;

    // 最近一次上报的显示尺寸
    private int lastReportedW, lastReportedH;

    public interface VideoSizeListener { void onVideoSize(int width, int height); }
    private volatile VideoSizeListener sizeListener;
    public void setVideoSizeListener(VideoSizeListener l) { sizeListener = l; }
    private Thread thread;
    /**
     * The single flag loop() polls; clearing it ends the loop within one iteration, at most about
     * 10 ms of waiting or sleeping.
     */
    private volatile boolean running = false;
    private volatile boolean csdConfigured = false;

    /** 本设备是否有 H265/HEVC 硬解码器 —— 进程级常量，探测一次。 */
    private static final boolean H265_SUPPORTED = detectH265Support();

    /**
     * Scans every regular codec, skipping encoders; the first decoder listing video/hevc, compared
     * case-insensitively, gives true, and any exception gives false.
     */
    private static boolean detectH265Support() {
        try {
            for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (ci.isEncoder()) continue;
                for (String t : ci.getSupportedTypes()) if ("video/hevc".equalsIgnoreCase(t)) return true;
            }
        } catch (Exception e) { Log.w("VideoSink", "HEVC 解码能力检测失败", e); }
        return false;
    }

    public static boolean isH265Supported() { return H265_SUPPORTED; }

    // 缓存的参数集（VPS 仅 H265 使用）
    private byte[] vpsNal, spsNal, ppsNal;

    // 待解码帧队列：push() 只入队，由 loop() 线程送入解码器
    private final java.util.concurrent.LinkedBlockingQueue<byte[]> queue = new java.util.concurrent.LinkedBlockingQueue<>(16);

    public synchronized boolean isRunning() {
        return running;
    }

    // ====== 生命周期 ======

    public synchronized void start(boolean h265, Surface surface) {
        // Releases any previous codec and thread first, so two loop threads never share the queue.
        stop();
        // 格式切换（H264↔H265）时丢弃旧参数集
        if (this.h265 != h265) clearParameterSets();
        // The old flag is compared before being overwritten, so parameter sets of the other format
        // are discarded.
        this.h265 = h265;
        this.surface = surface;
        // If createCodec throws, running stays false from stop() and no thread starts; push() then
        // drops the frame and retries on the next one.
        try {
            createCodec();
            running = true;
            thread = new Thread(this::loop, "videosink");
            thread.start();
        } catch (Exception e) {
            Log.e("VideoSink", "启动失败", e);
        }
    }

    /** 丢弃所有参数集缓存（会话结束 / 格式切换时调用） */
    private void clearParameterSets() {
        vpsNal = spsNal = ppsNal = null;
        csdConfigured = false;
    }

    /** HEVC csd-0 按 VPS→SPS→PPS 顺序拼接 */
    private byte[] joinParameterSets() {
        // Requires all three sets; it is reached only in H.265 mode with csdConfigured, which is
        // set after hasParameterSets confirmed a VPS. Each set keeps its 4-byte start code.
        // Example: VPS 24, SPS 44, PPS 10 bytes give 78 bytes with SPS at offset 24 and PPS at 68.
        byte[] out = new byte[vpsNal.length + spsNal.length + ppsNal.length];
        System.arraycopy(vpsNal, 0, out, 0, vpsNal.length);
        System.arraycopy(spsNal, 0, out, vpsNal.length, spsNal.length);
        System.arraycopy(ppsNal, 0, out, vpsNal.length + spsNal.length, ppsNal.length);
        return out;
    }

    private boolean h265;

    private void createCodec() throws Exception {
        String mime = h265 ? "video/hevc" : "video/avc";
        MediaFormat format = MediaFormat.createVideoFormat(mime, WIDTH_HINT, HEIGHT_HINT);
        // 已提取到参数集时以 csd 配置解码器
        if (csdConfigured) {
            // Without csdConfigured the format carries no csd and the decoder gets its parameter
            // sets only from the frames.
            if (h265)
                format.setByteBuffer("csd-0", ByteBuffer.wrap(joinParameterSets()));
            else {
                // H.264 takes SPS and PPS as two separate csd buffers, each still prefixed by its
                // start code.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(spsNal));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(ppsNal));
            }
        }
        codec = MediaCodec.createDecoderByType(mime);
        // Passing the surface makes releaseOutputBuffer(index, true) in loop() render to it; flags
        // 0 configure a decoder.
        codec.configure(format, surface, null, 0);
        codec.start();
    }

    // 首次凑齐参数集后重建 codec：停旧 loop、清队列、以 csd 创建新 codec 并启动新 loop。
    private synchronized void reconfigureWithCsd() {
        // 会话已被 stop() 结束时不再重建
        if (!running) return;
        // Set before createCodec so the new format carries csd; it stays true if creation fails,
        // so later pushes do not reconfigure again.
        csdConfigured = true;
        running = false;     // loop 下轮停
        // Frames queued for the old codec are discarded; the frame that completed the set is
        // queued after this returns, so it is the rebuilt codec's first input.
        queue.clear();       // 丢弃已入队的帧
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException ignored) {
            }
            thread = null;
        }
        // Stop and release errors are ignored since the codec is dropped either way.
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception ignored) {
            }
            codec = null;
        }
        try {
            createCodec();
            // running is set only after createCodec succeeds, so push() never queues frames
            // without a live codec.
            running = true;
            thread = new Thread(this::loop, "videosink");
            thread.start();
            Log.i("VideoSink", "已用 csd 重配置解码器");
        } catch (Exception e) {
            running = false;  // 创建失败时保持停止状态
            Log.e("VideoSink", "csd 重配置失败", e);
        }
    }

    /**
     * 推送一帧视频：必要时（重新）启动解码器，转为 Annex-B，提取参数集后入队。
     */
    public void push(byte[] frame, boolean h265) {
        // A restart happens on a codec-flag switch or when no decoder runs, for example after a
        // decode error or endSession().
        if (this.h265 != h265 || !running) {
            Surface s = surface;
            // While there is no valid surface, frames are dropped silently.
            if (s == null || !s.isValid()) return;
            start(h265, surface);
            // start() failure leaves running false; this frame is dropped.
            if (!running) return;
        }
        byte[] annexB = avccToAnnexB(frame);
        // Runs on every frame, but only the first set of each type is kept until
        // clearParameterSets.
        extractParameterSets(annexB);
        if (!csdConfigured && hasParameterSets()) reconfigureWithCsd();
        // offer() returns false when 16 frames are already waiting, so that frame is dropped
        // instead of blocking the producer.
        if (running) queue.offer(annexB);
    }

    private boolean hasParameterSets() {
        // H.264 needs SPS and PPS; H.265 also needs a VPS.
        return spsNal != null && ppsNal != null && (!h265 || vpsNal != null);
    }

    /** Annex-B 扫 0x00000001 startcode，缓存 SPS/PPS（H264 type 7/8）/ VPS/SPS/PPS（H265 type 32/33/34） */
    private void extractParameterSets(byte[] a) {
        // Only 4-byte start codes are recognized. The bound length-4 keeps at least one byte after
        // a start code, so a[nalStart] exists: for length 10 with a start code at 0, nalStart is
        // 4.
        int i = 0;
        while (i < a.length - 4) {
            if (a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 0 && a[i + 3] == 1) {
                int nalStart = i + 4;
                // A NAL runs to the next 4-byte start code or the array end, and the cached copy
                // starts at i so it includes its start code.
                int next = findNextStartCode(a, nalStart);
                if (next < 0) next = a.length;
                int headerByte = (a[nalStart] & 0xFF);
                saveParameterSet(headerByte, a, i, next);
                // Scanning resumes just past this start code; the next one is found again by the
                // outer loop.
                i = nalStart;
            } else i++;
        }
    }

    /** 按 NAL 类型保存首个参数集：H264 为 -1/7/8，H265 为 32/33/34 */
    private void saveParameterSet(int headerByte, byte[] a, int start, int end) {
        int vpsT, spsT, ppsT, t;
        // Example: H.265 header 0x40 gives (0x40>>1)&0x3F = 32 (VPS), 0x42 gives 33, 0x44 gives
        // 34; H.264 header 0x67 gives 0x67&0x1F = 7 and 0x68 gives 8. vpsT of -1 never matches,
        // since t is never negative.
        if (h265) {t = (headerByte >> 1) & 0x3F; vpsT = 32; spsT = 33; ppsT = 34;}
        else {t = headerByte & 0x1F; vpsT = -1; spsT = 7; ppsT = 8;}
        if (t == vpsT && vpsNal == null) vpsNal = slice(a, start, end);
        if (t == spsT && spsNal == null) spsNal = slice(a, start, end);
        if (t == ppsT && ppsNal == null) ppsNal = slice(a, start, end);
    }

    private static int findNextStartCode(byte[] a, int from) {
        for (int i = from; i < a.length - 3; i++)
            if (a[i] == 0 && a[i + 1] == 0 && a[i + 2] == 0 && a[i + 3] == 1) return i;
        return -1;
    }

    private static byte[] slice(byte[] a, int s, int e) {
        byte[] r = new byte[e - s];
        System.arraycopy(a, s, r, 0, r.length);
        return r;
    }

    /** 兜底：若首字节不是 startcode 当作 AVCC 拆 NAL 重发 */
    private static byte[] avccToAnnexB(byte[] avcc) {
        // Input already in start-code form is returned as the same array.
        if (avcc.length >= 4 && avcc[0] == 0 && avcc[1] == 0 && avcc[2] == 0 && avcc[3] == 1)
            return avcc;
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(avcc.length + 16);
        ByteBuffer in = ByteBuffer.wrap(avcc);
        byte[] sc = {0, 0, 0, 1};
        // Each NAL is read as a 4-byte big-endian length followed by that many bytes; example: 00
        // 00 00 05 plus 5 bytes becomes 00 00 00 01 plus the same 5 bytes. Trailing data shorter
        // than 4 bytes is not copied.
        while (in.remaining() >= 4) {
            int len = in.getInt();
            // A zero, negative or overrunning length returns the original input unchanged,
            // discarding any output built so far.
            if (len <= 0 || len > in.remaining()) return avcc;
            out.write(sc, 0, 4);
            byte[] nal = new byte[len];
            in.get(nal);
            out.write(nal, 0, len);
        }
        return out.toByteArray();
    }

    // 停止 loop 线程并释放 codec
    public synchronized void stop() {
        // Cleared before the thread is interrupted and joined so loop() exits instead of polling
        // again.
        running = false;
        WorkerThread.stop(thread);
        thread = null;
        if (codec != null) {
            MediaCodec c = codec;
            // The field is cleared before stopping so the codec is released exactly once here,
            // even if stop() throws.
            codec = null;
            // stop() 失败也要 release
            try { c.stop(); }
            catch (IllegalStateException e) { Log.w("VideoSink", "Decoder already stopped", e); }
            finally { c.release(); }
        }
        queue.clear();
    }

    /** 镜像会话结束：停止解码、丢弃参数集并重置已上报尺寸。surface 保留。 */
    public synchronized void endSession() {
        // The surface stays cached so the next push() can restart the decoder.
        stop();
        clearParameterSets();
        // Zeroed so the first size of the next session is reported even if it matches the previous
        // one.
        lastReportedH = lastReportedW = 0;
    }

    // ====== surface 缓存 ======

    /** 仅缓存 surface，解码器在收到首帧时启动 */
    public synchronized void prepareSurface(Surface s) {
        // No decoder is started here; the first push() starts it.
        surface = s;
    }

    /** surface 销毁时清除 */
    public synchronized void clearSurface() {
        // A running decoder is not stopped here.
        surface = null;
    }

    private static int[] displaySizeOf(MediaFormat format) {
        // Crop values are inclusive, hence the +1: crop-left 0 and crop-right 1919 give 1920. A
        // missing key leaves -1, which reportVideoSize ignores.
        int w = -1, h = -1;
        try {
            if (format.containsKey("crop-right") && format.containsKey("crop-left"))
                w = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
            else if (format.containsKey("width")) w = format.getInteger("width");
            if (format.containsKey("crop-bottom") && format.containsKey("crop-top"))
                h = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
            else if (format.containsKey("height")) h = format.getInteger("height");
        } catch (Exception ignored) {
        }
        return new int[]{w, h};
    }

    private void reportVideoSize(int w, int h) {
        // Only positive sizes that differ from the last reported pair reach the listener.
        if (w > 0 && h > 0 && (w != lastReportedW || h != lastReportedH)) {
            lastReportedW = w;
            lastReportedH = h;
            VideoSizeListener l = sizeListener;
            if (l != null) l.onVideoSize(w, h);
        }
    }

    private void loop() {
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Exception ignored) {
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Timestamps are generated here, not taken from the stream: each fed frame adds 33367 µs,
        // so the first is 33367 and the second 66734.
        long pts = 0;
        byte[] pending = null;
        while (running) {
            try {
                // 喂入
                if (pending == null) pending = queue.poll();
                boolean fed = false;
                if (pending != null) {
                    int idx = codec.dequeueInputBuffer(0);
                    if (idx >= 0) {
                        ByteBuffer ib = codec.getInputBuffer(idx);
                        ib.clear();
                        ib.put(pending);
                        codec.queueInputBuffer(idx, 0, pending.length, pts += 33367, 0);
                        pending = null;
                        fed = true;
                    }
                }
                // 取出并渲染所有已解码帧；本轮未喂入时最多等待 10ms
                boolean rendered = false, waited = false;
                while (running) {
                    // Waits 10 000 µs, 10 ms, only when nothing was fed this round; after feeding
                    // it drains without waiting.
                    int oi = codec.dequeueOutputBuffer(info, fed ? 0 : 10_000);
                    if (oi >= 0) {
                        codec.releaseOutputBuffer(oi, true);
                        rendered = true;
                    } else if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // Marks that the 10 ms wait already happened, so the idle sleep below is
                        // skipped.
                        waited = !fed;
                        break;
                    } else if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat fmt = codec.getOutputFormat();
                        int[] ds = displaySizeOf(fmt);
                        Log.i("VideoSink", "格式: " + fmt + " → 显示 " + ds[0] + "x" + ds[1]);
                        reportVideoSize(ds[0], ds[1]);
                    } else break;
                }
                if (!fed && !rendered && !waited) Thread.sleep(10);  // 空闲时避免忙等
            } catch (InterruptedException e) {
                // 被 stop() 中断：退出循环
                break;
            } catch (Exception e) {
                // Exceptions after stop() are expected while the codec is released, so they are
                // not logged. Other exceptions end the loop so that push() restarts the decoder.
                if (running) {
                    Log.e("VideoSink", "解码异常", e);
                    // Clearing running makes the next push() restart the decoder through start().
                    running = false;
                }
                break;
            }
        }
    }
}
