package com.evvevel.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Pulls offered media from a peer and caches it before exposing a seekable URI. */
final class IncomingStreamCache {
  /**
   * Keyed by file name. OWNERS maps each owner to that same name.
   */
  private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();
  /** One active or unresolved source stream may occupy an owner at a time. */
  private static final ConcurrentHashMap<String, String> OWNERS = new ConcurrentHashMap<>();
  /**
   * Daemon threads, so pending opening reads do not keep the process alive. At most two reads run
   * at once.
   */
  private static final ExecutorService OPENING_READS =
      Executors.newFixedThreadPool(2, command -> {
        Thread thread = new Thread(command, "FlexGo-file-opening");
        thread.setDaemon(true);
        return thread;
      });
  private static boolean cleanedOpeningDirectory;
  private static MediaStreamServer loopback;

  /** Returns the opening cache directory, removing stale opening caches once per process. */
  private static synchronized File openingDirectory(Context context) throws IOException {
    File directory = new File(context.getCacheDir(), "selected-video-openings");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("opening cache unavailable");
    }
    if (cleanedOpeningDirectory) {
      return directory;
    }
    File[] staleFiles = directory.listFiles(
        (dir, name) -> name.matches("stream_[a-f0-9]{32}\\.[A-Za-z0-9]{1,16}\\.cache"));
    if (staleFiles == null) {
      throw new IOException("opening cache unavailable");
    }
    for (File staleFile : staleFiles) {
      // A failed delete is tolerated when the file is already gone.
      if (!staleFile.delete() && staleFile.exists()) {
        throw new IOException("opening cache cleanup unavailable");
      }
    }
    cleanedOpeningDirectory = true;
    return directory;
  }

  private static synchronized MediaStreamServer loopback() throws IOException {
    if (loopback == null) {
      loopback = new MediaStreamServer(InetAddress.getByName("127.0.0.1"));
    }
    return loopback;
  }

  static JSONObject offer(Context context, String owner, String peerHost, JSONObject message)
      throws Exception {
    String kind = message.optString("kind");
    String source = message.optString("url");
    String suffix = message.optString("suffix", ".media");
    long length = message.optLong("length", -1);
    URI uri = new URI(source);
    // && binds tighter than ||, so the kind test rejects anything that is neither "video" nor
    // "image".
    if (!RelayControlServer.peerControllerAuthorized(owner) || !"video".equals(kind)
        && !"image".equals(kind) || length <= 0 || uri.getHost() == null
        || !LanIp.sameHost(uri.getHost(), peerHost)) {
      throw new IOException("invalid source offer");
    }
    // Any suffix other than a dot plus 1 to 16 alphanumerics becomes ".media", keeping names
    // within the stale-file pattern. For example, ".mp4" is kept and ".tar.gz" is replaced.
    if (!suffix.matches("\\.[a-zA-Z0-9]{1,16}")) {
      suffix = ".media";
    }
    // A video may continue an opening that was already started for this selection.
    Entry replacement =
        "video".equals(kind)
            ? SelectedVideoOpening.take(
                peerHost, message.optString("selection_key"), length, suffix)
            : null;
    // A UUID without its dashes gives the 32 hex digits that the cleanup pattern expects.
    String name =
        replacement == null
            ? ("stream_" + UUID.randomUUID().toString().replace("-", "") + suffix)
            : replacement.name;
    // The owner is claimed before any entry exists. On a conflict, the opening taken for this
    // offer is cancelled rather than left running.
    if (OWNERS.putIfAbsent(owner, name) != null) {
      if (replacement != null) {
        replacement.cancel();
      }
      throw new IOException("stream owner already occupied");
    }
    Entry entry = null;
    try {
      if (replacement != null) {
        entry = replacement;
        replacement.adopt(owner, source, peerHost);
      } else {
        entry = new Entry(context, owner, kind, name, source, length, peerHost);
      }
      // The entry is published before the revocation recheck, so a retireOwner racing with this
      // offer can find it and cancel it.
      ENTRIES.put(name, entry);
      // The owner may have been revoked or replaced while the entry was created.
      if (!name.equals(OWNERS.get(owner)) || !RelayControlServer.peerControllerAuthorized(owner)) {
        throw new IOException("stream revoked");
      }
      return new JSONObject().put("ok", true).put("file", name)
          .put("state", "STREAM_OFFER_ACCEPTED").put("stream", entry.snapshot());
    } catch (Exception e) {
      // Roll back only this offer's ownership and entry.
      OWNERS.remove(owner, name);
      if (entry != null) {
        entry.cancel();
        // An entry with I/O still running stays in ENTRIES, cancelled, so that a later retired()
        // call can remove it.
        if (entry.quiescent()) {
          ENTRIES.remove(name, entry);
        }
      }
      throw e;
    }
  }

  /**
   * Returns null unless the entry is active and matches both the owner and the kind.
   */
  static Entry find(String owner, String file, String kind) {
    Entry entry = ENTRIES.get(file);
    return entry == null || !entry.active || !entry.owner.equals(owner)
        || !entry.kind.equals(kind) ? null : entry;
  }

  /** Resolves an entry by file name without an owner check, for the content provider. */
  static Entry providerEntry(String file) {
    // No active check here either. The provider rejects inactive entries itself.
    return ENTRIES.get(file);
  }

  static JSONObject status(String owner, String file) throws JSONException {
    Entry entry = ENTRIES.get(file);
    return entry == null || !entry.owner.equals(owner) ? null : entry.snapshot();
  }

  static void cancel(String owner, String file) {
    Entry entry = ENTRIES.get(file);
    if (entry != null && entry.owner.equals(owner)) {
      entry.cancel();
    }
  }

  /** Cancels and retires the stream held by the given owner. */
  static void retireOwner(String owner) {
    // The owner slot is freed at once. A cancelled entry that is not yet quiescent stays in
    // ENTRIES until a later retired() call succeeds.
    String file = OWNERS.remove(owner);
    if (file != null) {
      cancel(owner, file);
      retired(owner, file);
    }
  }

  /** Release the owner's stream occupancy only after all of the entry's I/O finished. */
  static boolean retired(String owner, String file) {
    Entry entry = ENTRIES.get(file);
    if (entry == null || !entry.owner.equals(owner)) {
      return true;
    }
    if (!entry.quiescent()) {
      return false;
    }
    ENTRIES.remove(file, entry);
    OWNERS.remove(owner, file);
    return true;
  }

  static final class Entry {
    final String name;
    final String kind;
    final long length;
    final SparseMediaCache cache;
    final MediaStreamServer.Offer local;
    volatile MediaRangeFetcher fetcher;
    private final MediaRangeFetcher openingFetcher;
    volatile boolean adoptedOpening;
    final CountDownLatch firstOpeningReady = new CountDownLatch(1);
    volatile boolean openingPlayerReady;
    /**
     * Total bytes the opening fetcher may serve before adoption. For example, 32 reads of 128 KiB
     * use up the 4 MiB, and further reads wait.
     */
    private long openingBudget = 4L * 1024L * 1024L;
    volatile boolean cacheCloseUnknown;
    volatile boolean active = true;
    final Context context;
    volatile String owner;

    Entry(Context context, String owner, String kind, String name, String url,
        long length, String peerHost) throws IOException {
      this(context, owner, kind, name, url, length, peerHost, false);
    }

    Entry(Context context, String owner, String kind, String name, String url,
        long length, String peerHost, boolean openingBuffer) throws IOException {
      this.context = context.getApplicationContext();
      this.owner = owner;
      this.kind = kind;
      this.name = name;
      this.length = length;
      this.fetcher = new MediaRangeFetcher(url, length, peerHost, RouteSockets::connect);
      // An opening entry reads through a budget-limited fetcher until it is adopted.
      this.openingFetcher = openingBuffer ? fetcher : null;
      // Opening entries get sequential ranges only when adopt() installs their replacement
      // fetcher.
      if (!openingBuffer) {
        fetcher.enableSequentialRanges();
      }
      java.io.File cacheFile;
      SparseMediaCache cache = null;
      MediaStreamServer.Offer localOffer = null;
      // Opening buffers go to the directory that is cleaned once per process. Other entries use
      // encoded-streams.
      try {
        java.io.File dir = openingBuffer
            ? openingDirectory(this.context)
            : new java.io.File(context.getCacheDir(), "encoded-streams");
        if (!dir.isDirectory() && !dir.mkdirs()) {
          throw new IOException("cache directory");
        }
        cacheFile = new java.io.File(dir, name + ".cache");
        cache = new SparseMediaCache(cacheFile, length, this::readRange);
        localOffer = "video".equals(kind) ? loopback().publish(cache) : null;
      } catch (IOException e) {
        // Close a partially created cache before degrading or rethrowing.
        if (cache != null) {
          try {
            cache.close();
          } catch (IOException closeError) {
            e.addSuppressed(closeError);
          }
        }
        // A video keeps working without a cache. snapshot() then reports
        // DIRECT_STREAM_CACHE_UNAVAILABLE and uri() returns the source URL. An image has no
        // fallback, so the error is rethrown.
        if ("video".equals(kind)) {
          local = null;
          this.cache = null;
          // Degrade to the original upstream resource while retaining fetcher
          // ownership.
          return;
        }
        throw e;
      }
      this.cache = cache;
      this.local = localOffer;
    }

    /** Records whether the opening player is ready and releases the first waiter. */
    void reportOpeningReady(boolean ready) {
      openingPlayerReady = ready;
      if (ready) {
        firstOpeningReady.countDown();
      }
    }

    /** Reads a range for the cache, limiting the opening fetcher to its byte budget. */
    private byte[] readRange(long offset, int length) throws IOException {
      MediaRangeFetcher source;
      synchronized (this) {
        // Waits only while the opening fetcher is still current and this request exceeds the
        // remaining budget. adopt() or cancel() wake it with notifyAll. A request larger than the
        // whole budget waits until one of them runs.
        while (active && openingFetcher != null && fetcher == openingFetcher
            && length > openingBudget) {
          try {
            wait();
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("opening retired", e);
          }
        }
        if (!active) {
          throw new IOException("stream retired");
        }
        source = fetcher;
        // The budget is charged under the lock, before the read, so concurrent readers cannot
        // spend the same bytes twice.
        if (source == openingFetcher) {
          openingBudget -= length;
        }
      }
      // The network read runs outside the lock so that adopt() and cancel() are never blocked
      // behind it.
      try {
        return source.read(offset, length);
      } catch (IOException e) {
        // Retry on the adopted fetcher if it replaced the one that failed.
        if (active && source != fetcher) {
          return fetcher.read(offset, length);
        }
        throw e;
      }
    }

    /** Switches this entry to a new owner and a sequential fetcher for the offered source. */
    synchronized void adopt(String owner, String url, String peerHost) {
      MediaRangeFetcher replacement =
          new MediaRangeFetcher(url, length, peerHost, RouteSockets::connect);
      replacement.enableSequentialRanges();
      this.owner = owner;
      this.fetcher = replacement;
      adoptedOpening = true;
      // Wake readers waiting on the opening budget.
      notifyAll();
      // Only valid for entries built as opening buffers. On other entries openingFetcher is null.
      openingFetcher.close();
    }

    /** Reads the first byte in the background to start caching the opening. */
    void warmOpeningBlock() {
      if (cache != null && "video".equals(kind)) {
        OPENING_READS.execute(() -> {
          if (active) {
            try {
              // A one-byte read makes the cache fetch the block at offset 0 through readRange.
              // Failures are ignored.
              cache.read(0, new byte[1], 0, 1);
            } catch (IOException ignored) {
            }
          }
        });
      }
    }

    /** Prepares the selected video's player; AVI files are prefetched and may use the native player. */
    void prepareSelectedVideo() {
      Handler mainThread = new Handler(Looper.getMainLooper());
      if (!name.toLowerCase(Locale.ROOT).endsWith(".avi")) {
        mainThread.post(() -> Media3WallFileVideoPlayer.prepareSelectedVideo(context, this));
        return;
      }
      OPENING_READS.execute(() -> {
        if (!active || adoptedOpening) {
          return;
        }
        byte[] first = new byte[1];
        try {
          cache.read(0, first, 0, 1);
        } catch (IOException ignored) {
        }
        // Rechecked after the blocking read, because adoption or cancellation may have happened
        // during it.
        if (!active || adoptedOpening) {
          return;
        }
        // The track header comes from the fetchers, so this decision is made only after the first
        // read.
        if (!useNativeOpening()) {
          mainThread.post(() -> Media3WallFileVideoPlayer.prepareSelectedVideo(context, this));
          return;
        }
        mainThread.post(() -> VlcFileVideoPlayer.prepareSelection(context, this));
        // Prefetch the last byte and the first blocks of the file for the native player.
        byte[] second = new byte[1];
        try {
          cache.read(length - 1, second, 0, 1);
          // Touches one byte per 128 KiB block below the limit. For a 1 MiB file that means
          // offsets 131072 through 917504, which is 7 reads.
          long avi2AdmissionLimit = Math.min(length, 3932160L);
          for (long offset = 128L * 1024L;
              active && !adoptedOpening && offset < avi2AdmissionLimit;
              offset += 128L * 1024L) {
            cache.read(offset, second, 0, 1);
          }
        } catch (IOException ignored) {
        }
      });
    }

    Uri uri() {
      if ("video".equals(kind)) {
        // Without a loopback publication, fall back to the source URL.
        return Uri.parse(
            local == null ? fetcher.url() : local.url("127.0.0.1"));
      }
      return descriptorUri();
    }

    /** Content URI served by the stream provider for this entry. */
    Uri descriptorUri() {
      return Uri.parse("content://" + context.getPackageName() + ".stream/" + name);
    }

    ParcelFileDescriptor open() throws IOException {
      // cache is null when a video entry was degraded.
      if (!active || cache == null) {
        throw new FileNotFoundException("stream retired or cache unavailable");
      }
      // The whole file is pulled through the cache before a descriptor is returned, so this blocks
      // until the cache is complete. A read of 0 or fewer bytes ends it with EOFException.
      byte[] buffer = new byte[128 * 1024];
      for (long offset = 0; offset < length;) {
        int read = cache.read(offset, buffer, 0, (int) Math.min(buffer.length, length - offset));
        if (read <= 0) {
          throw new EOFException("cache incomplete");
        }
        offset += read;
      }
      // The entry may have been cancelled while reading.
      if (!active) {
        throw new IOException("stream retired");
      }
      return ParcelFileDescriptor.open(cache.completeFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    JSONObject snapshot() throws JSONException {
      return new JSONObject()
          .put("mode", local != null ? "SEEKABLE_ENCODED_CACHE"
              : "video".equals(kind) ? "DIRECT_STREAM_CACHE_UNAVAILABLE"
              : "COMPLETE_IMAGE_CACHE")
          .put("length", length)
          .put("cached_bytes", cache == null ? 0L : cache.cachedBytes.get())
          .put("received_bytes", fetcher.receivedBytes.get()
              + (adoptedOpening ? openingFetcher.receivedBytes.get() : 0L))
          .put("selection_preloaded", adoptedOpening)
          .put("selection_received_bytes", openingFetcher == null ? 0L
              : openingFetcher.receivedBytes.get())
          .put("cache_hit_bytes", cache == null ? 0L : cache.cacheHitBytes.get())
          .put("disk_read_bytes", cache == null ? 0L : cache.diskReadBytes.get())
          .put("completed_ranges", fetcher.completedRanges.get())
          .put("failed_ranges", fetcher.failedRanges.get())
          .put("tcp_connections", fetcher.openedConnections.get())
          .put("reused_ranges", fetcher.reusedRanges.get())
          .put("complete", cache != null && cache.complete())
          .put("active", active)
          .put("close_unknown", cacheCloseUnknown || fetcher.closeUnknown()
              || local != null && local.closeUnknown())
          .put("io_quiescent", quiescent());
    }

    synchronized void cancel() {
      if (!active) {
        return;
      }
      // Idempotent: only the first call closes anything.
      active = false;
      // Release anyone waiting for the opening player or the opening budget.
      firstOpeningReady.countDown();
      notifyAll();
      // Only opening entries are registered with the selected-video players.
      if (openingFetcher != null) {
        Media3WallFileVideoPlayer.dropSelectedVideo(this);
        VlcFileVideoPlayer.dropSelection(this);
      }
      if (local != null) {
        local.close();
      }
      fetcher.close();
      if (cache != null) {
        try {
          cache.close();
        } catch (IOException e) {
          // A failed close keeps quiescent() false, so retired() will not remove the entry.
          cacheCloseUnknown = true;
        }
      }
    }

    boolean lowRateFfv1() {
      return fetcher.lowRateFfv1()
          || openingFetcher != null && openingFetcher.lowRateFfv1();
    }

    boolean useNativeOpening() {
      AviVideoHeader.Track proof = originalVideoTrack();
      return proof != null && proof.useNativeOpening();
    }

    /** Video track seen by the current fetcher, or else by the opening fetcher. */
    AviVideoHeader.Track originalVideoTrack() {
      AviVideoHeader.Track proof = fetcher.originalVideoTrack();
      if (proof == null && openingFetcher != null) {
        proof = openingFetcher.originalVideoTrack();
      }
      return proof;
    }

    /** True once the entry is cancelled and all of its I/O has finished. */
    boolean quiescent() {
      return !active && !cacheCloseUnknown && fetcher.quiescent()
          && (openingFetcher == null || openingFetcher.quiescent())
          && (local == null || local.quiescent());
    }
  }
}
