/*
 * Measures how well this device receives a multicast UDP stream while a TCP control connection to
 * a service directs the test. runProbe runs on the calling thread and sets things up in order: it
 * takes the Wi-Fi multicast lock and, if asked, a Wi-Fi lock, then joins the group, optionally
 * attaches ProbeNativeReceive149, sends a hello, and reads control messages until done, rejection
 * or error. Two background threads share its state: receiveDatagrams tallies valid datagrams into
 * per-stage Stage records, and feedbackLoop reports the current stage every 500 ms. The stages map
 * has its own monitor, control-socket writes use outputLock, and the Wi-Fi locks use this.
 * stopProbe clears active and closes the sockets, which ends every loop.
 */
package com.evvevel.app;

import android.app.Activity;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class DebugProbeActivity extends Activity {
    private static final int MAGIC = 0x554c5031;
    /**
     * Only datagrams of exactly this length are parsed; it is also the bytes-per-packet figure in
     * the byte and throughput totals.
     */
    private static final int PACKET_SIZE = 1200;
    /**
     * Caps the packet index per stage and sizes each BitSet; at the largest allowed stage, 30000
     * kbps for 5000 ms, 150,000,000 bits / 9600 bits per packet gives 15625 packets, well under
     * this cap.
     */
    private static final int MAX_PACKETS = 40000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object outputLock = new Object();
    /**
     * Stage records keyed by stage id 1..8, shared by the control, UDP and feedback threads, so
     * every access synchronizes on the map itself.
     */
    private final Map<Integer, Stage> stages = new LinkedHashMap<Integer, Stage>();
    private volatile Socket control;
    private volatile MulticastSocket udp;
    private volatile OutputStream output;
    /**
     * Peer address of the control connection; datagrams from any other address are dropped before
     * they are parsed.
     */
    private volatile InetAddress sourceAddress;
    private volatile boolean active;
    /**
     * Stays zero until the welcome message arrives, so before then only datagrams carrying session
     * 0 pass the header check.
     */
    private volatile long session;
    /**
     * Id of the most recently started stage; 0 means none, and feedbackLoop skips that case.
     */
    private volatile int currentStage;
    private volatile int invalidPackets;
    private WifiManager.MulticastLock multicastLock;
    private WifiManager.WifiLock radioWifiLock;
    private boolean lowLatencyRequested;
    private int radioLeaseMode;
    private boolean radioAcquireReturned;
    private int radioAcquireAttempts;
    private int radioReleaseAttempts;
    /**
     * Diagnostic text describing the radio lease, changed only while holding this.
     */
    private String radioLeaseState = "NOT_REQUESTED";
    private String radioLeaseError = "none";
    private boolean nativeRxRequested;
    private String nativeRxLibraryPath;
    private String nativeRxLibrarySHA;
    private String nativeRxNonce;
    private volatile ProbeNativeReceive149 nativeReceive149;
    private volatile String nativeRxFailure = "none";
    /**
     * Incremented only inside send under outputLock, so frame numbers start at 1 and rise by one.
     */
    private int sequence;
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The probe screen is disabled; it closes as soon as it is opened.
        finish();
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onProbeRequested(String serviceHost, int servicePort, int udpPort, String bindAddress, String handoffCode) {
        runProbe(serviceHost, servicePort, udpPort, bindAddress, handoffCode);
    }

    private void onTimeLimitReached() {
        if (active) {
            show("已到 90 秒上限，停止。");
            finish();
        }
    }

    private void runProbe(String serviceHost, int servicePort, int udpPort, String bindAddress, String handoffCode) {
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService("wifi");
            // A requested low-latency lease without a WifiManager aborts the run; the throw lands
            // in the catch below, and the finally block still runs stopProbe.
            if (wifi == null && lowLatencyRequested) {
                synchronized (this) {
                    radioLeaseState = "WIFI_SERVICE_UNAVAILABLE";
                    radioLeaseError = "acquire" + ":" + "WifiManager_unavailable";
                }
                throw new IllegalStateException("Requested probe radio lease unavailable");
            }
            if (wifi != null) {
                synchronized (this) {
                    // stopProbe may already have run on another thread, for example from onStop;
                    // returning here still passes through finally.
                    if (!active) {
                        return;
                    }
                    multicastLock = wifi.createMulticastLock("FlexGo-debug-probe");
                    // Not reference-counted, so the single release in stopProbe frees it
                    // regardless of how many times acquire ran.
                    multicastLock.setReferenceCounted(false);
                    multicastLock.acquire();
                    if (lowLatencyRequested) {
                        acquireRadioLeaseLocked(wifi);
                    }
                }
            }
            // Created unbound so the reuse-address option can be set before bind.
            MulticastSocket multicast = new MulticastSocket(null);
            multicast.setReuseAddress(true);
            multicast.bind(new InetSocketAddress(udpPort));
            multicast.setReceiveBufferSize(1024 * 1024);
            // The 300 ms timeout makes receive return regularly, so receiveDatagrams can recheck
            // active.
            multicast.setSoTimeout(300);
            // bindAddress is taken as the group to join, not as a local interface; a non-multicast
            // address is rejected before joining.
            InetAddress group = InetAddress.getByName(bindAddress);
            if (!group.isMulticastAddress()) {
                throw new IllegalArgumentException("group must be multicast IPv4");
            }
            multicast.joinGroup(group);
            // Published before the active check so that a stop racing with setup can still find
            // and close the socket.
            udp = multicast;
            if (!active) {
                return;
            }
            // When native observation is requested, any failure to build it aborts the probe with
            // its text kept in nativeRxFailure instead of continuing without it.
            if (nativeRxRequested) {
                try {
                    ProbeNativeReceive149 receive = new ProbeNativeReceive149(this, multicast, nativeRxLibraryPath, nativeRxLibrarySHA, nativeRxNonce);
                    synchronized (this) {
                        // Stop may have begun during construction; stopProbe would then have read
                        // a null field, so the new receiver is stopped here.
                        if (!active) {
                            receive.requestStop();
                            return;
                        }
                        nativeReceive149 = receive;
                    }
                } catch (Exception | LinkageError | OutOfMemoryError error) {
                    nativeRxFailure = error.getClass().getName() + ":" + error.getMessage();
                    throw new IOException("Requested native UDP observer unavailable; no Java fallback", error);
                }
            }

            Socket socket = new Socket();
            // Published before connect so stopProbe can close the socket and abort a blocked
            // connect; connecting may take 5 s, and a silent peer later ends the probe after 85 s
            // through the read timeout.
            control = socket;
            socket.connect(new InetSocketAddress(serviceHost, servicePort), 5000);
            socket.setSoTimeout(85000);
            socket.setTcpNoDelay(true);
            sourceAddress = socket.getInetAddress();
            output = socket.getOutputStream();
            InputStream input = socket.getInputStream();
            // Hello is type 1; the worker threads start only after it is sent, so their sends
            // never precede it.
            send(1, new JSONObject().put("probe", "ULP1").put("code", handoffCode)
                    .put("client", Build.MANUFACTURER + " " + Build.MODEL));
            new Thread(this::receiveDatagrams, "FlexGo-probe-udp").start();
            new Thread(this::feedbackLoop, "FlexGo-probe-feedback").start();

            while (active) {
                Wire.Packet packet = Wire.read(input);
                // Taken before JSON parsing so the t2 value in a clock reply sits as close to
                // arrival as possible.
                long receiveNanos = System.nanoTime();
                JSONObject message = packet.json();
                if (packet.type == 2) {
                    // The welcome must echo the same UDP port; its session id then gates every
                    // datagram and is passed to the native observer.
                    if (!"ULP1".equals(message.optString("probe")) || message.getInt("udp_port") != udpPort) {
                        throw new IllegalArgumentException("probe welcome mismatch");
                    }
                    session = message.getLong("session_id");
                    ProbeNativeReceive149 nativeObserver = nativeReceive149;
                    if (nativeObserver != null) nativeObserver.observeSession(session);
                    show("已连接，等待全部接收设备。\n会话 " + session);
                } else if (packet.type == 8 && "clock".equals(message.optString("probe"))) {
                    // Clock reply echoes sync_id and t1 and adds this device's monotonic receive
                    // time t2 and send time t3, the four timestamps needed to estimate offset and
                    // round trip.
                    send(9, new JSONObject().put("probe", "clock")
                            .put("sync_id", message.getLong("sync_id"))
                            .put("t1_ns", message.getLong("t1_ns"))
                            .put("t2_ns", receiveNanos)
                            .put("t3_ns", System.nanoTime()));
                } else if (packet.type == 3) {
                    int id = message.getInt("stage");
                    // Stage ids outside 1..8 end the whole probe.
                    if (id < 1 || id > 8) {
                        throw new IllegalArgumentException("too many stages");
                    }
                    String event = message.optString("event");
                    if ("start".equals(event)) {
                        int durationMs = message.getInt("duration_ms");
                        double rateKbps = message.getDouble("rate_kbps");
                        // For example a 50 ms duration, a zero or NaN rate, or 30001 kbps is
                        // rejected and ends the probe.
                        if (durationMs < 100
                                || durationMs > 5000
                                || !Double.isFinite(rateKbps)
                                || rateKbps <= 0
                                || rateKbps > 30000.0) {
                            throw new IllegalArgumentException("probe stage exceeds bounds");
                        }
                        synchronized (stages) {
                            // A repeated start for the same id is refused rather than mixing two
                            // runs into one counter set.
                            if (stages.containsKey(id)) {
                                throw new IllegalArgumentException("duplicate stage");
                            }
                            stages.put(id, new Stage(id, rateKbps, durationMs));
                        }
                        // Set after the record is in the map, so feedbackLoop finds a Stage for
                        // the id it reads.
                        currentStage = id;
                        ProbeNativeReceive149 nativeObserver = nativeReceive149;
                        if (nativeObserver != null) nativeObserver.observeStage(id);
                        show("第 " + id + " 阶：" + Math.round(rateKbps) + " kbps / " + durationMs + " ms\n接收中…");
                    } else if ("end".equals(event)) {
                        // A stage end sends a report flagged final, then shows the local summary.
                        feedback(id, true);
                        showStage(id);
                    }
                } else if (packet.type == 7) {
                    show("探针完成，正在返回。\n结果保存在 PC 报告。");
                    // The finish is delayed 700 ms so the message stays visible; break leads to
                    // finally and stopProbe.
                    main.postDelayed(this::finish, 700);
                    break;
                } else if (packet.type == 6) {
                    // A rejection carries the service's text as the exception message, defaulting
                    // to "probe rejected".
                    throw new IllegalArgumentException(message.optString("message", "probe rejected"));
                }
            }
        } catch (Exception error) {
            // Errors after a stop was requested, such as reads on a closed socket, are not shown.
            if (active) {
                Log.w("FlexGoProbe", "probe ended: " + error.getClass().getSimpleName());
                show("探针结束：" + error.getClass().getSimpleName() + "\n检查 PC 报告；返回后释放连接。");
                main.postDelayed(this::finish, 2000);
            }
        } finally {
            stopProbe();
        }
    }

    private void receiveDatagrams() {
        // One byte larger than PACKET_SIZE so an oversized datagram reports length 1201 and counts
        // as invalid instead of being truncated to exactly 1200.
        byte[] buffer = new byte[PACKET_SIZE + 1];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (active) {
            try {
                // receive shrinks the length to the last datagram's size, so it is restored before
                // each call.
                packet.setLength(buffer.length);
                MulticastSocket socket = udp;
                if (socket == null) {
                    return;
                }
                socket.receive(packet);
                long receiveNanos = System.nanoTime();
                // Datagrams from other senders are skipped without counting.
                if (sourceAddress == null || !sourceAddress.equals(packet.getAddress())) {
                    continue;
                }
                if (packet.getLength() != PACKET_SIZE) {
                    invalidPackets++;
                    continue;
                }
                // Header layout is 4 magic + 1 version + 1 type + 2 flags + 8 session + 4 stage +
                // 4 index + 8 trailing = 32 bytes, big-endian.
                ByteBuffer header = ByteBuffer.wrap(buffer, 0, 32).order(ByteOrder.BIG_ENDIAN);
                int magic = header.getInt();
                int version = header.get() & 255;
                int type = header.get() & 255;
                int flags = header.getShort() & 65535;
                long incomingSession = header.getLong();
                int stageId = header.getInt();
                int index = header.getInt();
                header.getLong(); // last header field is not used
                // Header mismatches, including a wrong session, are dropped silently and not
                // counted as invalid.
                if (magic != MAGIC || version != 1 || type != 1 || flags != 0
                        || incomingSession != session) {
                    continue;
                }
                Stage stage;
                synchronized (stages) {
                    stage = stages.get(stageId);
                    // Unknown stages and out-of-range indexes count as invalid; the range check
                    // keeps BitSet access within MAX_PACKETS.
                    if (stage == null || index < 0 || index >= MAX_PACKETS) {
                        invalidPackets++;
                        continue;
                    }
                    // Updated under the same lock feedback uses, so each report is a consistent
                    // snapshot.
                    stage.accept(index, receiveNanos);
                }
            } catch (SocketTimeoutException ignored) {
            } catch (Exception error) {
                // Any other error, including the socket being closed by stopProbe, ends this
                // thread; it is logged only while still active.
                if (active) Log.w("FlexGoProbe", "UDP receiver ended");
                return;
            }
        }
    }

    private void feedbackLoop() {
        try {
            while (active) {
                // Sends an interim report every 500 ms; an interrupt or send failure ends the loop
                // quietly.
                Thread.sleep(500);
                int id = currentStage;
                if (id > 0) {
                    feedback(id, false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The payload is built under the stages lock and sent after leaving it, so a slow socket write
     * never holds up the UDP thread. The ended flag stays set, so later interim reports for that
     * stage are also marked final.
     */
    private void feedback(int stageId, boolean finalRound) throws Exception {
        JSONObject payload;
        synchronized (stages) {
            Stage stage = stages.get(stageId);
            if (stage == null) {
                return;
            }
            if (finalRound) {
                stage.ended = true;
            }
            payload = stage.json(invalidPackets);
        }
        send(5, payload);
        if (finalRound) {
            Log.i("FlexGoProbe", payload.toString());
        }
    }

    /**
     * Called from the control thread and the feedback thread; outputLock keeps frames whole and in
     * sequence order. It sends nothing once stopped or before connection, and stamps frames in
     * microseconds.
     */
    private void send(int type, JSONObject message) throws Exception {
        synchronized (outputLock) {
            OutputStream socketOutput = output;
            if (!active || socketOutput == null) return;
            Wire.write(socketOutput, type, 0, ++sequence, System.nanoTime() / 1000, Wire.json(message));
        }
    }

    private void showStage(int stageId) {
        synchronized (stages) {
            Stage stage = stages.get(stageId);
            if (stage == null) return;
            // Bits per millisecond equals kbps: 1000 packets in a 1000 ms stage give 1000 × 1200 ×
            // 8 / 1000 = 9600 kbps, measured against the planned duration rather than the arrival
            // span.
            double achieved = stage.unique * (double) PACKET_SIZE * 8 / stage.durationMs;
            show("第 " + stageId + " 阶已结束\n收到 " + stage.unique + " 包，约 "
                    + Math.round(achieved) + " kbps\n重复 " + stage.duplicates
                    + "，乱序 " + stage.reordered + "\n继续等待 PC 指令…");
        }
    }

    private void show(String text) {
        // UI changes must run on the main thread; posts landing after finish started are skipped.
        main.post(() -> {
            if (!isFinishing()) status.setText(text);
        });
    }

    /**
     * Caller must hold this. It does nothing once stopped or if a lease already exists; a failure
     * is recorded, then rethrown so the probe aborts.
     */
    private void acquireRadioLeaseLocked(WifiManager wifi) {
        if (!active || !lowLatencyRequested || radioWifiLock != null) return;
        radioAcquireAttempts++;
        try {
            radioWifiLock = wifi.createWifiLock(radioLeaseMode, "FlexGo active viewing");
            radioWifiLock.setReferenceCounted(false);
            radioWifiLock.acquire();
            radioAcquireReturned = true;
            radioLeaseState = "ACQUIRE_RETURNED";
        } catch (RuntimeException error) {
            radioLeaseState = "ACQUIRE_ERROR";
            radioLeaseError = radioErrorText("acquire", error);
            throw error;
        }
    }

    /**
     * Caller must hold this. Release is confirmed by rechecking isHeld, and the field stays set
     * while still held, so a later call tries again.
     */
    private void releaseRadioLeaseLocked() {
        if (!lowLatencyRequested || radioWifiLock == null) return;
        try {
            if (radioWifiLock.isHeld()) {
                radioReleaseAttempts++;
                radioWifiLock.release();
            }
            if (!radioWifiLock.isHeld()) {
                radioWifiLock = null;
                radioLeaseState = "RELEASED";
            } else {
                radioLeaseState = "RELEASE_NOT_CONFIRMED";
                radioLeaseError = "release:framework_still_reports_held";
            }
        } catch (RuntimeException error) {
            radioLeaseState = "RELEASE_ERROR";
            radioLeaseError = radioErrorText("release", error);
        }
    }

    /**
     * For example phase "release" with IllegalStateException "not held now" yields
     * "release:IllegalStateException:not_held_now".
     */
    private static String radioErrorText(String phase, RuntimeException error) {
        return (phase + ":" + error.getClass().getSimpleName() + ":" + error.getMessage())
                .replaceAll("\\s+", "_");
    }

    @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
    }

    /**
     * May run several times, from finally, onStop and onDestroy. Each handle is swapped to null
     * before closing, so a repeat call finds nothing left to close. Clearing active first stops
     * the loops, and closing the sockets unblocks reads and receives waiting on other threads.
     */
    private void stopProbe() {
        active = false;
        Socket currentControl = control;
        control = null;
        if (currentControl != null) {
            try {
                currentControl.close();
            } catch (Exception ignored) {
            }
        }
        MulticastSocket currentUDP = udp;
        udp = null;
        if (currentUDP != null) currentUDP.close();
        ProbeNativeReceive149 currentNative = nativeReceive149;
        if (currentNative != null) currentNative.requestStop();
        synchronized (this) {
            releaseRadioLeaseLocked();
            // Released under this, the same monitor runProbe holds while acquiring it.
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
            multicastLock = null;
        }
    }

    @Override protected void onStop() {
        stopProbe();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Drops pending delayed finishes and UI posts before teardown.
        main.removeCallbacksAndMessages(null);
        stopProbe();
        super.onDestroy();
    }

    /**
     * Counters for one stage, changed and read only under the stages map lock.
     */
    private static final class Stage {
        final int id;
        final double rate;
        final int durationMs;
        /**
         * One bit per packet index, used to tell first arrivals from duplicates.
         */
        final BitSet seen = new BitSet(MAX_PACKETS);
        int unique;
        int duplicates;
        int reordered;
        /**
         * Starts at -1 so a first arrival of index 0 is never counted as reordered.
         */
        int highest = -1;
        long firstNs;
        long lastNs;
        long maxGapNs;
        boolean ended;

        Stage(int id, double rate, int durationMs) {
            this.id = id;
            this.rate = rate;
            this.durationMs = durationMs;
        }

        /**
         * For arrivals 0, 2, 1, 2: index 1 counts as reordered because it is below the highest so
         * far, 2, and the second 2 counts as a duplicate. Duplicates leave timing untouched, gaps
         * are measured between successive first arrivals, and a zero time means not yet recorded.
         */
        void accept(int index, long receiveNanos) {
            if (seen.get(index)) {
                duplicates++;
                return;
            }
            seen.set(index);
            if (index < highest) {
                reordered++;
            }
            highest = Math.max(highest, index);
            if (firstNs == 0) {
                firstNs = receiveNanos;
            }
            if (lastNs != 0) {
                maxGapNs = Math.max(maxGapNs, receiveNanos - lastNs);
            }
            lastNs = receiveNanos;
            unique++;
        }

        /**
         * bytes is computed as a long before multiplying so large counts cannot overflow int; the
         * gap is converted from nanoseconds to milliseconds.
         */
        JSONObject json(int invalid) throws Exception {
            return new JSONObject().put("probe", "ULP1").put("stage", id).put("final", ended)
                    .put("packets", unique).put("bytes", (long) unique * PACKET_SIZE)
                    .put("duplicates", duplicates).put("reordered", reordered)
                    .put("invalid", invalid).put("first_receive_ns", firstNs)
                    .put("last_receive_ns", lastNs).put("max_inter_packet_gap_ms", maxGapNs / 1_000_000.0);
        }
    }
}
