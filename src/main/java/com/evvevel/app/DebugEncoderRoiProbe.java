/*
 * Captures one fixed 384x176 region of a 3840x2160 GL default framebuffer just before an EGL swap,
 * then saves raw RGBA, a PNG preview and JSON metadata from a background thread. The constructor
 * arms the probe with a deadline 5 seconds out. wantsStaticRead and beforeSwap check the deadline,
 * cancellation and the owner supplier, and beforeSwap claims the probe once under the object lock,
 * reads pixels and returns a Sample. afterSwap takes that Sample and starts the writer only if the
 * read, the swap and the owner are all still good. The volatile state and summary fields let
 * snapshot report progress from other threads, so calls must run beforeSwap, then the swap, then
 * afterSwap.
 */
package com.evvevel.app;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bounded, owner-bound capture of a fixed ROI of the 3840x2160 encoder input just before swap. */
final class DebugEncoderRoiProbe {
  /**
   * ROI rectangle in top-left coordinates; BYTES is 384*176*4 = 270,336 bytes of RGBA8.
   */
  static final int X = 64, TOP = 608, WIDTH = 384, HEIGHT = 176, BYTES = WIDTH * HEIGHT * 4;
  /**
   * Both come from System.nanoTime at construction, so every deadline check compares against the
   * same monotonic clock, 5 seconds after arming.
   */
  final long armedNs = System.nanoTime(), deadlineNs = armedNs + 5_000_000_000L;
  final String nonce;
  final long encoderInstanceNs, token, selection, mediaSession, sceneToken, requestQueuedNs;
  final int epoch, mediaGeneration;
  final File output;
  final BooleanSupplier owner;
  /**
   * claimed is set once beforeSwap commits to a read, and cancelled blocks any later claim; both
   * are volatile so unsynchronized readers see updates.
   */
  private volatile boolean claimed, cancelled;
  /**
   * state moves from armed through sampling and writing, and ends at saved, cancelled or error;
   * summary holds the latest JSON text for snapshot.
   */
  private volatile String state = "armed", summary;
  /**
   * Set only when afterSwap starts the writer; snapshot reports whether it is still alive.
   */
  private volatile Thread writer;

  DebugEncoderRoiProbe(File root, String nonce, long encoderInstanceNs, long token, long selection,
      long mediaSession, int epoch, int mediaGeneration, long sceneToken, long requestQueuedNs,
      BooleanSupplier owner) {
    // The nonce pattern limits the directory name to 1 to 48 letters, digits, underscores or
    // hyphens, so it cannot contain a path separator; sceneToken and requestQueuedNs are not
    // checked.
    if (root == null || nonce == null || !nonce.matches("[A-Za-z0-9_-]{1,48}") || encoderInstanceNs <= 0
        || token <= 0 || selection <= 0 || mediaSession <= 0 || epoch < 0 || mediaGeneration < 0
        || owner == null)
      throw new IllegalArgumentException("invalid ROI owner");
    this.nonce = nonce;
    this.encoderInstanceNs = encoderInstanceNs;
    this.token = token;
    this.selection = selection;
    this.mediaSession = mediaSession;
    this.epoch = epoch;
    this.mediaGeneration = mediaGeneration;
    this.owner = owner;
    this.sceneToken = sceneToken;
    this.requestQueuedNs = requestQueuedNs;
    // The directory is only named here; write creates it and refuses if it already exists, so each
    // token, selection and nonce triple can be saved once.
    output = new File(root, "roi-" + token + "-" + selection + "-" + nonce);
    // Starting with the base metadata gives snapshot content before any read happens.
    summary = base().toString();
  }

  /**
   * Builds fresh metadata on each call; put failures are swallowed, so a partial object is
   * returned instead of an exception.
   */
  private JSONObject base() {
    JSONObject o = new JSONObject();
    try {
      o.put("schema", "evvevel-encoder-roi-candidate/1").put("nonce", nonce)
          .put("encoder_instance_ns", encoderInstanceNs).put("capture_session_token", token)
          .put("capture_selection", selection).put("media_session", mediaSession)
          .put("epoch", epoch).put("media_generation", mediaGeneration).put("armed_ns", armedNs)
          .put("deadline_ns", deadlineNs).put("public_demo_lease_token", sceneToken)
          .put("request_queued_ns", requestQueuedNs).put("arm_queue_wait_ns", armedNs - requestQueuedNs)
          .put("clock_id", SenderFrameTrace.CLOCK_ID).put("forces_media", false)
          .put("output_directory", output.getAbsolutePath()).put("optical_latency", "UNKNOWN")
          .put("performance_window", false).put("stage", "encoder-input-post-admission-pre-swap");
    } catch (Exception ignored) {
    }
    return o;
  }

  /**
   * An exception or OutOfMemoryError from the supplier counts as a revoked owner instead of
   * escaping into the render path.
   */
  private boolean valid() {
    try {
      return !cancelled && owner.getAsBoolean();
    } catch (RuntimeException | OutOfMemoryError e) {
      return false;
    }
  }

  /**
   * Returns false once claimed or cancelled, cancels as a side effect on expiry or a revoked
   * owner, and otherwise passes ordinaryEligible through; it is unsynchronized, so beforeSwap
   * repeats these checks under the lock.
   */
  boolean wantsStaticRead(boolean ordinaryEligible) {
    if (claimed || cancelled)
      return false;
    if (System.nanoTime() >= deadlineNs) {
      cancel("expired-without-eligible-ordinary-submit");
      return false;
    }
    if (!valid()) {
      cancel("owner-or-public-demo-revoked");
      return false;
    }
    return ordinaryEligible;
  }

  /**
   * Terminal states are left alone; if a read is already claimed only the flag is set, which makes
   * valid() false so the read, afterSwap or write path records its own outcome.
   */
  synchronized void cancel(String reason) {
    if (!"saved".equals(state) && !"cancelled".equals(state) && !"error".equals(state)) {
      cancelled = true;
      if (!claimed) {
        state = "cancelled";
        JSONObject o = base();
        try {
          o.put("reason", reason).put("sampled_bytes", 0);
        } catch (Exception ignored) {
        }
        summary = o.toString();
      }
    }
  }

  /**
   * Expiry is detected here too, so a probe that never reaches the render path still reports
   * cancelled after 5 seconds.
   */
  String snapshot() {
    if (!claimed && System.nanoTime() >= deadlineNs)
      cancel("expired-without-eligible-ordinary-submit");
    return "state=" + state + " writer_alive=" + (writer != null && writer.isAlive()) + " " + summary;
  }

  Sample beforeSwap(EGLDisplay display, EGLSurface surface, int width, int height, int viewportX,
      int viewportY, int scissorWidth, int scissorHeight, long eglPresentationNs,
      boolean staticOrdinarySubmit, JSONObject hook) {
    // Claiming under the same lock as cancel means a cancel either lands before the claim and
    // blocks it, or after it and only sets the flag.
    synchronized (this) {
      if (claimed || cancelled)
        return null;
      if (System.nanoTime() >= deadlineNs) {
        cancel("expired");
        return null;
      }
      if (!valid()) {
        cancel("owner-or-public-demo-revoked-before-claim");
        return null;
      }
      // A non-ordinary submit returns without claiming, leaving the probe armed for a later frame
      // until the deadline.
      if (!staticOrdinarySubmit)
        return null;
      claimed = true;
      state = "sampling";
    }
    JSONObject o = base();
    // Start times prefer those the hook already recorded, so the cost fields include the hook's
    // earlier work.
    long begin = hook.optLong("hook_begin_ns", System.nanoTime());
    long cpuBegin = hook.optLong("hook_begin_thread_cpu_ns", Debug.threadCpuTimeNanos());
    boolean ok = false;
    ByteBuffer rgba = null;
    try {
      for (Iterator<String> keys = hook.keys(); keys.hasNext();) {
        String key = keys.next();
        // Every hook entry is copied in; a later probe field with the same key overwrites it.
        o.put(key, hook.get(key));
      }
      int[] viewport = new int[4], framebuffer = new int[1], packAlignment = new int[1];
      int[] surfaceWidth = new int[1], surfaceHeight = new int[1];
      // Fetching the pending error first clears that flag, so an older error aborts the read
      // instead of being blamed on it.
      int error = GLES20.glGetError();
      GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
      GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
      GLES20.glGetIntegerv(GLES20.GL_PACK_ALIGNMENT, packAlignment, 0);
      boolean surfaceKnown = EGL14.eglQuerySurface(display, surface, EGL14.EGL_WIDTH,
          surfaceWidth, 0)
          && EGL14.eglQuerySurface(display, surface, EGL14.EGL_HEIGHT, surfaceHeight, 0);
      // Reading proceeds only on the 3840x2160 default framebuffer (binding 0) with full viewport
      // and scissor, and with this display and surface current for both draw and read.
      boolean geometry = surfaceKnown && width == 3840 && height == 2160
          && surfaceWidth[0] == width && surfaceHeight[0] == height
          && framebuffer[0] == 0 && viewportX == 0 && viewportY == 0
          && scissorWidth == width && scissorHeight == height && viewport[0] == 0
          && viewport[1] == 0 && viewport[2] == width && viewport[3] == height
          && display.equals(EGL14.eglGetCurrentDisplay())
          && surface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW))
          && surface.equals(EGL14.eglGetCurrentSurface(EGL14.EGL_READ));
      // GL counts rows from the bottom: 2160 - 608 - 176 = 1376, so rows 1376..1551 hold top-left
      // rows 608..783.
      int readBottom = height - TOP - HEIGHT;
      o.put("source_pts_us", eglPresentationNs / 1000)
          .put("egl_presentation_timestamp_ns", eglPresentationNs)
          .put("roi_top_left", new JSONArray(new int[] { X, TOP, WIDTH, HEIGHT }))
          .put("roi_gl_bottom_left", new JSONArray(new int[] { X, readBottom, WIDTH, HEIGHT }))
          .put("row_stride_bytes", WIDTH * 4).put("raw_layout", "RGBA8,GL-bottom-up,no-padding")
          .put("png_layout", "top-down ARGB_8888 preview; raw RGBA is authoritative")
          .put("gl_viewport", new JSONArray(viewport))
          .put("framebuffer_binding", framebuffer[0]).put("pack_alignment", packAlignment[0])
          .put("egl_surface_size", new JSONArray(new int[] { surfaceWidth[0], surfaceHeight[0] }))
          .put("egl_display_handle", Long.toHexString(display.getNativeHandle()))
          .put("egl_surface_handle", Long.toHexString(surface.getNativeHandle()))
          .put("egl_context_handle", Long.toHexString(EGL14.eglGetCurrentContext().getNativeHandle()))
          .put("gl_error_before_read", error).put("geometry_valid", geometry)
          .put("read_begin_ns", begin)
          .put("GPU_wait_ns", "UNKNOWN; synchronous glReadPixels cannot be hard-timed-out")
          .put("source_texture_timestamp_clock", "producer-unspecified; no comparison to request clock");
      // Throwing here skips allocation; the catch below records it as read_error and ok stays
      // false.
      if (!geometry || error != GLES20.GL_NO_ERROR || !valid())
        throw new IllegalStateException("geometry/GL/owner precondition");
      rgba = ByteBuffer.allocateDirect(BYTES);
      o.put("direct_allocation_bytes", BYTES);
      long glBegin = System.nanoTime(), glCpuBegin = Debug.threadCpuTimeNanos();
      o.put("gl_read_begin_ns", glBegin).put("pending_read", true).put("requested_read_bytes", BYTES);
      // pending_read=true is published before the blocking read, so a snapshot during a stalled
      // read shows it in progress.
      summary = o.toString();
      // Each row is WIDTH*4 = 1536 bytes, a multiple of every allowed pack alignment, so the
      // buffer has no row padding.
      GLES20.glReadPixels(X, readBottom, WIDTH, HEIGHT, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, rgba);
      error = GLES20.glGetError();
      long glEnd = System.nanoTime();
      o.put("pending_read", false).put("gl_read_wall_ns", glEnd - glBegin)
          .put("gl_read_thread_cpu_ns", Debug.threadCpuTimeNanos() - glCpuBegin)
          .put("gl_error_after_read", error).put("sampled_bytes", BYTES)
          .put("owner_after_read", valid());
      // The read is valid only if GL reported no error and the owner still holds afterwards.
      ok = error == GLES20.GL_NO_ERROR && valid();
    } catch (RuntimeException | OutOfMemoryError e) {
      try {
        o.put("read_error", e.toString());
      } catch (Exception ignored) {
      }
    } catch (Exception e) {
      try {
        o.put("metadata_error", e.toString());
      } catch (Exception ignored) {
      }
    }
    try {
      o.put("read_end_ns", System.nanoTime()).put("render_diagnostic_wall_ns", System.nanoTime() - begin)
          .put("render_diagnostic_thread_cpu_ns", Debug.threadCpuTimeNanos() - cpuBegin)
          .put("pixels_read_valid", ok).put("pending_swap", true)
          .put("encoded_output_verified", false).put("screenshot_pts_atomic", false);
    } catch (Exception ignored) {
    }
    summary = o.toString();
    // A Sample is returned even on failure, with readValid false and possibly a null buffer, so
    // afterSwap can record the outcome.
    return new Sample(o, rgba, ok);
  }

  /**
   * A null Sample means beforeSwap made no claim, so there is nothing to finish.
   */
  void afterSwap(Sample sample, boolean swapOk) {
    if (sample == null)
      return;
    JSONObject o = sample.metadata;
    try {
      o.put("pending_swap", false).put("swap_api_success", swapOk)
          .put("post_swap_ns", System.nanoTime());
    } catch (Exception ignored) {
    }
    // Any failure ends in cancelled without starting the writer, so no pixels reach disk.
    if (!sample.readValid || !swapOk || !valid()) {
      state = "cancelled";
      try {
        o.put("reason", "read/swap/owner-invalid-no-pixels-saved").put("saved_pixel_bytes", 0);
      } catch (Exception ignored) {
      }
      summary = o.toString();
      return;
    }
    state = "writing";
    try {
      // write subtracts this timestamp from its own start to report worker_queue_wait_ns.
      o.put("worker_queued_ns", System.nanoTime());
    } catch (Exception ignored) {
    }
    summary = o.toString();
    try {
      writer = new Thread(() -> write(sample), "FlexGo-roi-write");
      writer.start();
    } catch (RuntimeException | OutOfMemoryError e) {
      // A failed thread start leaves state at error with no directory or files created.
      state = "error";
      try {
        o.put("writer_start_error", e.toString());
      } catch (Exception ignored) {
      }
      summary = o.toString();
    }
  }

  /**
   * Runs on the writer thread: raw and PNG go to temporary names, the owner is rechecked, then
   * they are renamed and checked again before state becomes saved; any failure after mkdirs
   * deletes all five files.
   */
  private void write(Sample sample) {
    long workerBegin = System.nanoTime(), workerCpuBegin = Debug.threadCpuTimeNanos();
    JSONObject o = sample.metadata;
    File rawTmp = new File(output, "roi.rgba.tmp"), pngTmp = new File(output, "roi.png.tmp");
    File raw = new File(output, "roi.rgba"), png = new File(output, "roi.png");
    File json = new File(output, "metadata.json");
    boolean created = false;
    Bitmap bitmap = null;
    try {
      o.put("worker_begin_ns", workerBegin).put("worker_queue_wait_ns",
          workerBegin - o.optLong("worker_queued_ns", workerBegin));
      // An existing directory aborts before created is set, so files already in it are never
      // deleted.
      if (!valid() || output.exists() || !output.mkdirs())
        throw new IllegalStateException("owner invalid/output already exists");
      created = true;
      // duplicate gives its own position and limit, leaving sample.rgba untouched for the absolute
      // gets below.
      ByteBuffer source = sample.rgba.duplicate();
      ((Buffer) source).position(0);
      ((Buffer) source).limit(BYTES);
      try (FileOutputStream out = new FileOutputStream(rawTmp)) {
        // A channel write may take fewer bytes than remain, so it loops until the buffer is
        // drained.
        while (source.hasRemaining())
          out.getChannel().write(source);
      }
      // GL rows are bottom-up RGBA; the preview is top-down ARGB.
      int[] pixels = new int[WIDTH * HEIGHT];
      for (int y = 0; y < HEIGHT; y++) {
        for (int x = 0; x < WIDTH; x++) {
          // Output row y reads GL row HEIGHT-1-y; for y=0, x=0 that is row 175 at byte offset
          // 175*384*4 = 268,800.
          int source0 = ((HEIGHT - 1 - y) * WIDTH + x) * 4;
          int index = y * WIDTH + x;
          // Byte order R,G,B,A becomes the ARGB int A<<24 | R<<16 | G<<8 | B.
          pixels[index] = ((sample.rgba.get(source0 + 3) & 0xff) << 24)
              | ((sample.rgba.get(source0) & 0xff) << 16)
              | ((sample.rgba.get(source0 + 1) & 0xff) << 8) | (sample.rgba.get(source0 + 2) & 0xff);
        }
      }
      bitmap = Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
      try (FileOutputStream out = new FileOutputStream(pngTmp)) {
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
          throw new IOException("PNG failed");
      }
      if (!valid())
        throw new IllegalStateException("owner/public-demo revoked during writer; discard pixels");
      // If either rename fails, both final names are deleted before throwing.
      if (!rawTmp.renameTo(raw) || !pngTmp.renameTo(png)) {
        raw.delete();
        png.delete();
        throw new IOException("ROI commit failed");
      }
      if (!valid()) {
        raw.delete();
        png.delete();
        throw new IllegalStateException("owner revoked during commit; pixels discarded");
      }
      o.put("raw_bytes", raw.length()).put("png_bytes", png.length())
          .put("worker_argb_allocation_bytes", BYTES)
          .put("bitmap_pixel_bytes", bitmap.getByteCount())
          .put("worker_input_scan_bytes", BYTES)
          .put("worker_before_final_JSON_wall_ns", System.nanoTime() - workerBegin)
          .put("worker_before_final_JSON_thread_cpu_ns",
              Debug.threadCpuTimeNanos() - workerCpuBegin)
          .put("cost_scope",
              "GL wall includes synchronization; GPU wait breakdown, object headers, thread startup, OS/disk physical cost UNKNOWN; final JSON IO excluded from these worker fields")
          .put("interpretation",
              "Exact pre-swap input ROI only; require matching successful encoder output and CRC-complete CONFIG+IDR chain for this same source_pts_us. Bitmap PNG color presentation is not a validated color transform.");
      try (FileOutputStream out = new FileOutputStream(json)) {
        out.write(o.toString(2).getBytes(StandardCharsets.UTF_8));
      }
      // Checking and setting saved under the lock means a concurrent cancel either makes this
      // throw or finds saved and does nothing.
      synchronized (this) {
        if (!valid())
          throw new IllegalStateException("owner revoked during metadata IO");
        state = "saved";
      }
    } catch (Exception | OutOfMemoryError e) {
      // Discard any partial output once this writer has created the directory.
      if (created) {
        rawTmp.delete();
        pngTmp.delete();
        raw.delete();
        png.delete();
        json.delete();
      }
      // Writer failures end in cancelled, not error, and the metadata records zero saved pixel
      // bytes.
      state = "cancelled";
      try {
        o.put("writer_error", e.toString()).put("pixel_proof", "UNKNOWN").put("saved_pixel_bytes", 0);
      } catch (Exception ignored) {
      }
    } finally {
      // Recycling frees the bitmap's pixel memory now instead of waiting for garbage collection.
      if (bitmap != null)
        bitmap.recycle();
      try {
        o.put("writer_finished_ns", System.nanoTime())
            .put("worker_observed_wall_ns", System.nanoTime() - workerBegin)
            .put("worker_observed_thread_cpu_ns", Debug.threadCpuTimeNanos() - workerCpuBegin);
      } catch (Exception ignored) {
      }
      summary = o.toString();
    }
  }

  /**
   * Carries a claimed read from beforeSwap to afterSwap and the writer; rgba may be null when
   * readValid is false.
   */
  static final class Sample {
    final JSONObject metadata;
    final ByteBuffer rgba;
    final boolean readValid;

    Sample(JSONObject metadata, ByteBuffer rgba, boolean readValid) {
      this.metadata = metadata;
      this.rgba = rgba;
      this.readValid = readValid;
    }
  }
}
