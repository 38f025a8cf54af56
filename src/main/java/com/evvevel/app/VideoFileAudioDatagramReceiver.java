/*
 * Receives audio datagrams on one UDP socket bound to a given IPv4 address of an Android network,
 * and passes completed frames from one expected source to a player. The constructor validates its
 * arguments, binds the socket and starts a worker thread that loops in run with a 100 ms receive
 * timeout. The assembler, epoch, format and counters are read and changed only under lock, which
 * beginEpoch, suspend, the statistics getters and close also take. beginEpoch installs a new
 * assembler and moves the old one's counters to a bounded queue that callers drain. close suspends
 * the player and closes the socket, which ends the worker.
 */
package com.evvevel.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bound, fail-closed audio datagram receiver for local-file playback.
 *
 * <p>The receiver owns one UDP socket and the currently authorized assembler
 * under a single lock. A datagram therefore cannot mix with a stop, close,
 * format split, or epoch replacement from another thread.</p>
 */
final class VideoFileAudioDatagramReceiver implements AutoCloseable {
  interface Listener {
    void onState(String state, String message);
  }

  static final class EpochStats {
    final int epoch;
    final AudioWire.Counters counters;

    EpochStats(int epoch, AudioWire.Counters counters) {
      this.epoch = epoch;
      this.counters = counters;
    }
  }

  /**
   * Once this many retired entries are queued, beginEpoch throws until drainRetiredEpochs empties
   * the queue.
   */
  private static final int MAX_RETIRED = 4096;

  private final Object lock = new Object();
  private final ArrayDeque<EpochStats> retired = new ArrayDeque<>();
  private final DatagramSocket socket;
  private final InetSocketAddress expectedSource;
  private final long session;
  private final long maxAgeNs;
  private final int maxFrames;
  private final int maxBytes;
  private final VideoFileAudioReceiver player;
  private final Listener listener;
  private final Thread worker;

  private AudioWire.Assembler assembler;
  /**
   * Starts at -1, so the first beginEpoch with epoch 1 passes. A later call with 1 or less is
   * refused as stale.
   */
  private int epoch = -1;
  private int sampleRate;
  private int channels;
  private boolean closed;
  /**
   * Cumulative counters, reported by socketCounters in the order packets, wrongPeer, badFormat,
   * acceptedFrames, playerRejected.
   */
  private long packets;
  private long wrongPeer;
  private long badFormat;
  private long acceptedFrames;
  private long playerRejected;

  VideoFileAudioDatagramReceiver(
      Context context, Network network, InetAddress bindAddress, int bindPort,
      InetSocketAddress expectedSource, long session, long maxAgeNs,
      int maxFrames, int maxBytes, VideoFileAudioReceiver player,
      Listener listener) throws IOException {
    if (context == null || network == null ||
        !(bindAddress instanceof Inet4Address) ||
        bindAddress.isAnyLocalAddress() || bindAddress.isLoopbackAddress() ||
        bindAddress.isMulticastAddress() || bindPort < 0 ||
        bindPort > 65535 || expectedSource == null ||
        !(expectedSource.getAddress() instanceof Inet4Address) ||
        expectedSource.getAddress().isAnyLocalAddress() ||
        expectedSource.getAddress().isLoopbackAddress() ||
        expectedSource.getAddress().isMulticastAddress() ||
        expectedSource.getPort() < 1 || session <= 0L || maxAgeNs <= 0L ||
        maxFrames <= 0 || maxFrames > 8 || maxBytes < 64 * 1024 ||
        maxBytes > 256 * 1024 || player == null || listener == null) {
      throw new IllegalArgumentException("invalid audio receiver socket");
    }
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    LinkProperties link = manager == null ? null : manager.getLinkProperties(network);
    // The bind address must be one of the network's link addresses, otherwise IOException is
    // thrown before any socket exists.
    boolean address = false;
    if (link != null) {
      for (LinkAddress candidate : link.getLinkAddresses()) {
        address |= bindAddress.equals(candidate.getAddress());
      }
    }
    if (link == null || !address) {
      throw new IOException("audio receiver network interface/address unavailable");
    }
    // The socket is created unbound so network.bindSocket can attach it to the network before the
    // local bind. A bindPort of 0 lets the system choose the port, which localPort reports. On any
    // failure the socket is closed and the error rethrown.
    DatagramSocket candidate = new DatagramSocket(null);
    try {
      network.bindSocket(candidate);
      candidate.bind(new InetSocketAddress(bindAddress, bindPort));
      // When no traffic arrives, the timeout lets run recheck closed and expire assemblies at
      // least this often.
      candidate.setSoTimeout(100);
      socket = candidate;
    } catch (IOException | RuntimeException failed) {
      candidate.close();
      throw failed;
    }
    this.expectedSource = expectedSource;
    this.session = session;
    this.maxAgeNs = maxAgeNs;
    this.maxFrames = maxFrames;
    this.maxBytes = maxBytes;
    this.player = player;
    this.listener = listener;
    worker = new Thread(this::run, "FlexGo-file-audio-receive");
    worker.start();
  }

  int localPort() { return socket.getLocalPort(); }

  void beginEpoch(int nextEpoch, int nextRate, int nextChannels,
                  byte[] config, byte[] accessKey) {
    if (nextEpoch <= 0 || nextRate < 8000 || nextRate > 192000 ||
        nextChannels < 1 || nextChannels > 2 || config == null ||
        config.length == 0 || config.length > 128) {
      throw new IllegalArgumentException("invalid audio format");
    }
    // Built outside the lock. The finally closes it unless it was installed, which covers an early
    // return on close, a stale epoch, a full queue and a player exception.
    AudioWire.Assembler replacement = new AudioWire.Assembler(
        accessKey, session, nextEpoch, maxAgeNs, maxFrames, maxBytes);
    boolean installed = false;
    try {
      synchronized (lock) {
        if (closed) return;
        if (nextEpoch <= epoch) throw new IllegalArgumentException("stale audio epoch");
        if (assembler != null && retired.size() >= MAX_RETIRED) {
          throw new IllegalStateException("audio statistics must be drained");
        }
        // The player is told first, so if it throws, the old assembler, epoch and format stay
        // current and untouched.
        player.beginEpoch(nextEpoch, nextRate, nextChannels, config);
        if (assembler != null) {
          assembler.close();
          // The old counters are queued under the old epoch number.
          retired.addLast(new EpochStats(epoch, assembler.counters()));
        }
        assembler = replacement;
        epoch = nextEpoch;
        sampleRate = nextRate;
        channels = nextChannels;
        installed = true;
      }
    } finally {
      if (!installed) replacement.close();
    }
  }

  /**
   * Acts only while the given epoch is still current, so a late call for a replaced epoch does
   * nothing. The closed assembler is kept, so currentWireCounters still reports it and the next
   * beginEpoch retires it.
   */
  void suspend(int expectedEpoch) {
    synchronized (lock) {
      if (!closed && epoch == expectedEpoch) {
        player.suspend(epoch);
        if (assembler != null) assembler.close();
      }
    }
  }

  List<EpochStats> drainRetiredEpochs() {
    synchronized (lock) {
      ArrayList<EpochStats> copy = new ArrayList<>(retired);
      retired.clear();
      return copy;
    }
  }

  AudioWire.Counters currentWireCounters() {
    synchronized (lock) {
      return assembler == null ? null : assembler.counters();
    }
  }

  long[] socketCounters() {
    synchronized (lock) {
      return new long[] {packets, wrongPeer, badFormat, acceptedFrames,
          playerRejected};
    }
  }

  private void run() {
    // One byte more than the largest accepted datagram, so oversized ones are detected.
    byte[] buffer = new byte[1201];
    try {
      while (true) {
        synchronized (lock) { if (closed) return; }
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(packet);
        } catch (SocketTimeoutException timeout) {
          synchronized (lock) {
            if (assembler != null) assembler.expire(System.nanoTime());
          }
          continue;
        } catch (SocketException stopped) {
          synchronized (lock) { if (closed) return; }
          throw stopped;
        }
        synchronized (lock) {
          if (closed) return;
          packets++;
          // packets counts every datagram received while open. wrongPeer counts those whose
          // address or port differs from expectedSource.
          if (!expectedSource.equals(packet.getSocketAddress())) {
            wrongPeer++;
            continue;
          }
          // Datagrams that arrive before the first beginEpoch are counted as badFormat.
          if (packet.getLength() > AudioWire.MAX_DATAGRAM_BYTES ||
              assembler == null) {
            badFormat++;
            continue;
          }
          // Copied out because the receive buffer is reused on the next pass.
          byte[] datagram = Arrays.copyOfRange(packet.getData(),
              packet.getOffset(), packet.getOffset() + packet.getLength());
          AudioWire.Result result =
              assembler.accept(datagram, System.nanoTime());
          // Incomplete or rejected results are not counted here.
          if (result.status != AudioWire.Status.COMPLETE) continue;
          AudioWire.Frame frame = result.frame;
          // A completed frame whose rate or channel count differs from the format set by
          // beginEpoch is dropped.
          if (frame.sampleRate != sampleRate || frame.channels != channels) {
            badFormat++;
            continue;
          }
          acceptedFrames++;
          // A frame the player refuses stays counted in acceptedFrames as well.
          if (!player.offer(frame.epoch, frame.sequence,
              frame.sourceTimeNs, frame.bytes())) {
            playerRejected++;
          }
        }
      }
    } catch (IOException | RuntimeException failure) {
      // The listener hears of a failure once. A listener exception is swallowed so the finally
      // still closes the socket.
      try { listener.onState("ERROR", "音频接收失败"); }
      catch (RuntimeException ignored) {}
    } finally {
      socket.close();
    }
  }

  /**
   * Repeated calls return early. The socket is closed outside the lock so that a receive blocked
   * in the worker is released with the SocketException that run treats as a normal stop. The
   * player is suspended only if an epoch was ever begun.
   */
  @Override public void close() {
    synchronized (lock) {
      if (closed) return;
      closed = true;
      if (assembler != null) assembler.close();
      if (epoch > 0) player.suspend(epoch);
    }
    socket.close();
    worker.interrupt();
  }
}
