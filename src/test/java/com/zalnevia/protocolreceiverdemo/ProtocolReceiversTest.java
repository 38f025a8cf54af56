/*
 * Checks the receivers FlexGoReceiverService starts by running the jobs in the nested Device class
 * in a second JVM. The outer class launches that JVM inside a fresh network namespace and keeps
 * its text output. Each outer test then only looks in that output for the JUnit summary and for
 * its own job in the failure list. Device starts the service under Robolectric and waits on the
 * protocol runtime's status JSON. It then plays the remote side over loopback: an SSDP search with
 * SOAP calls, a coordination message with RTSP and RTP, a raw audio stream, or just status checks.
 */
package com.zalnevia.protocolreceiverdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvevel.app.FlexGoReceiverService;
import com.sun.net.httpserver.HttpServer;
import com.zalnevia.flexgo.ui.FlexGoStrings;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The receivers as FlexGoReceiverService starts them. They bind UDP 1900 (SSDP) and TCP 7250
 * (MICE) and send multicast, so the jobs (class Device) run in a JVM of their own inside a network
 * namespace made here, whose only interface is its loopback with multicast on.
 */
public class ProtocolReceiversTest {
    /**
     * Merged stdout and stderr of the device JVM; if nothing could be read it stays empty, and
     * passed reports an unfinished run.
     */
    private static String output = "";

    @BeforeClass public static void runDeviceInNamespace() throws Exception {
        // The pid keeps the namespace name apart from other test JVMs running at the same time.
        String namespace = "receivers" + ProcessHandle.current().pid();
        run("ip", "netns", "add", namespace);
        try {
            run("ip", "-n", namespace, "link", "set", "lo", "up", "multicast", "on");
            // The child runs the same java binary with a 2 GB heap and the class path Surefire
            // gave this JVM, falling back to java.class.path outside Surefire.
            List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", namespace,
                    System.getProperty("java.home") + "/bin/java", "-Xmx2g",
                    "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
            // Robolectric settings and java.library.path are passed on as -D flags, so the child
            // sets up Robolectric the same way.
            for (String name : System.getProperties().stringPropertyNames())
                if (name.startsWith("robolectric.") || name.equals("java.library.path"))
                    command.add("-D" + name + "=" + System.getProperty(name));
            command.addAll(List.of("org.junit.runner.JUnitCore", Device.class.getName()));
            Process device = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // Draining the output on its own thread stops the child from stalling on a full pipe
            // while this thread waits for it to exit.
            Thread reader = new Thread(() -> { try { device.getInputStream().transferTo(text); } catch (IOException ignored) { } });
            reader.start();
            // A child still running after six minutes is killed; the output it wrote up to then is
            // kept for passed.
            if (!device.waitFor(6, TimeUnit.MINUTES)) device.destroyForcibly();
            reader.join(10_000);
            output = text.toString(StandardCharsets.UTF_8);
            // The device run's log is printed here; the messages in passed point to it as the
            // output above.
            System.out.println(output);
        } finally { run("ip", "netns", "delete", namespace); }
    }

    /**
     * Discards the command's output and fails the setup, naming the command, on any nonzero exit.
     */
    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    /** The job passed when the device's JUnit run finished and did not list it among its failures. */
    private static void passed(String job) {
        // JUnitCore prints "OK (n tests)" when every test passes and "Tests run: n, Failures: m"
        // otherwise; if neither appears, the child never finished.
        assertTrue("the device run (output above) did not finish", output.contains("\nOK (") || output.contains("Tests run:"));
        // Failures are listed as "1) name(class)", so ") job(" matches only a failure of that
        // exact method.
        if (output.contains(") " + job + "(")) fail(job + " failed in the device run (output above)");
    }

    @Test public void dlnaRenderer() { passed("dlnaRenderer"); }
    @Test public void miracastOverLan() { passed("miracastOverLan"); }
    @Test public void airPlay() { passed("airPlay"); }
    @Test public void castWaitsForDeviceCertificate() { passed("castWaitsForDeviceCertificate"); }
    @Test public void wifiDirectNeedsPrivilegedPermission() { passed("wifiDirectNeedsPrivilegedPermission"); }

    /** The jobs, run by the JVM started above inside the namespace. */
    @RunWith(RobolectricTestRunner.class)
    public static class Device {
        private final Context context = RuntimeEnvironment.getApplication();
        /**
         * One thread for blocking client calls, so the test thread stays free to run the main
         * looper.
         */
        private final ExecutorService sender = Executors.newSingleThreadExecutor();
        private ServiceController<FlexGoReceiverService> service;

        @Before public void network() {
            // Robolectric's overlay-permission setting is on before any service starts.
            ShadowSettings.setCanDrawOverlays(true);
            ConnectivityManager networks = context.getSystemService(ConnectivityManager.class);
            LinkProperties loopback = new LinkProperties();
            loopback.setInterfaceName("lo");
            loopback.addLinkAddress(new LinkAddress("127.0.0.1/8"));
            shadowOf(networks).setLinkProperties(networks.getActiveNetwork(), loopback);
        }

        private void start(boolean wifiDirect) {
            // Wi-Fi Direct support must be set before create(); miracastOverLan and
            // wifiDirectNeedsPrivilegedPermission pass true.
            shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, wifiDirect);
            service = Robolectric.buildService(FlexGoReceiverService.class).create();
        }

        /** Stops the service and waits until the receivers thread has closed every receiver. */
        @After public void stop() throws Exception {
            if (service != null) service.destroy();
            // LISTENERS is a private static executor in ProtocolRuntime, read by reflection. The
            // empty task is awaited through until rather than get, so the main looper keeps
            // running while earlier work on that executor finishes.
            ExecutorService receivers = ReflectionHelpers.getStaticField(ProtocolRuntime.class, "LISTENERS");
            Future<?> closed = receivers.submit(() -> { });
            until(closed::isDone);
            // shutdownNow interrupts any call still running on sender, so it does not outlive the
            // test.
            sender.shutdownNow();
        }

        private static JSONObject status() {
            // Until the service's static protocols field is set, status is an empty object, so
            // until conditions on it stay false.
            ProtocolRuntime runtime = ReflectionHelpers.getStaticField(FlexGoReceiverService.class, "protocols");
            return runtime == null ? new JSONObject() : runtime.status();
        }

        /** Runs the main looper (and Robolectric's clock) until the condition holds, for at most 20 s. */
        private static void until(BooleanSupplier condition) throws InterruptedException {
            // Real time caps the wait at 20 s. Each pass advances the main looper, and
            // Robolectric's clock, by 50 ms and sleeps 5 ms so other threads can run.
            long end = System.nanoTime() + 20_000_000_000L;
            while (!condition.getAsBoolean()) {
                if (System.nanoTime() > end) throw new AssertionError("timed out");
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(5);
            }
        }

        /** Runs a blocking network call on another thread while the main looper runs. */
        private <T> T call(Callable<T> work) throws Exception {
            // Waiting through until keeps the main looper turning. get() then returns at once or
            // rethrows the work's failure wrapped in ExecutionException.
            Future<T> result = sender.submit(work);
            until(result::isDone);
            return result.get();
        }

        private List<View> windows() {
            ShadowWindowManagerImpl windows = Shadow.extract(context.getSystemService(WindowManager.class));
            return windows.getViews();
        }

        /**
         * Depth-first search that returns the first match in pre-order, checking the root before
         * its children, or null.
         */
        private static View find(View root, java.util.function.Predicate<View> match) {
            if (match.test(root)) return root;
            if (root instanceof ViewGroup group)
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), match);
                    if (found != null) return found;
                }
            return null;
        }

        /** The first view in the receiver windows showing text that contains this. */
        private View shown(String text) {
            for (View window : windows()) {
                // isShown also requires every ancestor to be visible, so a label inside a hidden
                // tile doesn't count.
                View found = find(window, view -> view instanceof TextView label && view.isShown()
                        && label.getText().toString().contains(text));
                if (found != null) return found;
            }
            return null;
        }

        private static String soap(int port, String soapAction, String action, String arguments) throws IOException {
            // Every call posts to /control/AVTransport, whatever service the SOAPACTION names, so
            // the GetVolume below is sent there too.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/control/AVTransport").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("SOAPACTION", "\"" + soapAction + "\"");
            // InstanceID 0 always comes before the caller's arguments.
            connection.getOutputStream().write(("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                    + "<s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID>"
                    + arguments + "</u:" + action + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
            // getInputStream throws for status 400 and above, so error bodies are read from
            // getErrorStream.
            InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The result is the status code, a space and the body, so callers test with
            // startsWith("200") or contains.
            return connection.getResponseCode() + " " + new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }

        private static String avTransport(int port, String action, String arguments) throws IOException {
            return soap(port, "urn:schemas-upnp-org:service:AVTransport:1#" + action, action, arguments);
        }

        /**
         * Writes a 1 s, 176x144, 15 fps test pattern plus the extra arguments to a temporary file
         * deleted when the JVM exits. A nonzero ffmpeg exit fails the test.
         */
        private static File ffmpeg(String suffix, String... arguments) throws Exception {
            File out = File.createTempFile("receiver-test", suffix);
            out.deleteOnExit();
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc=size=176x144:rate=15", "-t", "1"));
            command.addAll(List.of(arguments));
            command.add(out.getPath());
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
            return out;
        }

        @Test public void dlnaRenderer() throws Exception {
            start(false);
            until(() -> status().optString("DLNA").contains("127.0.0.1"));
            String location;
            try (MulticastSocket search = new MulticastSocket(0)) {
                // The search goes out through lo, and an answer must arrive within 5 s.
                search.setNetworkInterface(NetworkInterface.getByName("lo"));
                search.setSoTimeout(5000);
                byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\n"
                        + "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                search.send(new DatagramPacket(request, request.length, new InetSocketAddress("239.255.255.250", 1900)));
                DatagramPacket answer = new DatagramPacket(new byte[2048], 2048);
                search.receive(answer);
                // The first reply's LOCATION header gives the description URL, and its port is
                // used for the SOAP calls.
                Matcher found = Pattern.compile("LOCATION: (http://\\S+)").matcher(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
                assertTrue(found.find());
                location = found.group(1);
            }
            assertTrue(location, location.endsWith("/device.xml"));
            int port = new URL(location).getPort();

            // The host's MediaPlayer reads the served clip: 1 s of audio alone, so the tile shows the
            // renderer's audio label for the file.
            File clip = ffmpeg(".mp4", "-f", "lavfi", "-i", "sine", "-map", "1:a", "-c:a", "aac");
            // Serves the clip from an ephemeral loopback port, with a Content-Length equal to the
            // file size.
            HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            files.createContext("/clip.mp4", exchange -> {
                exchange.sendResponseHeaders(200, clip.length());
                Files.copy(clip.toPath(), exchange.getResponseBody());
                exchange.close();
            });
            files.start();
            String uri = "http://127.0.0.1:" + files.getAddress().getPort() + "/clip.mp4";
            try {
                // Each SOAP request runs through call, so the main looper keeps running while HTTP
                // blocks.
                assertTrue(call(() -> avTransport(port, "SetAVTransportURI", "<CurrentURI>" + uri
                        + "</CurrentURI><CurrentURIMetaData></CurrentURIMetaData>")).startsWith("200"));
                assertTrue(call(() -> avTransport(port, "Play", "<Speed>1</Speed>")).startsWith("200"));
                until(() -> shown("clip.mp4") != null);
                assertTrue(call(() -> avTransport(port, "GetTransportInfo", ""))
                        .contains("<CurrentTransportState>PLAYING</CurrentTransportState>"));
                // The clip is one second long, so the reported duration is 00:00:01.
                assertTrue(call(() -> avTransport(port, "GetPositionInfo", "")).contains("<TrackDuration>00:00:01</TrackDuration>"));
                // A RenderingControl action sent to the AVTransport control path must come back
                // with UPnP error 401.
                assertTrue(call(() -> soap(port, "urn:schemas-upnp-org:service:RenderingControl:1#GetVolume", "GetVolume", ""))
                        .contains("<errorCode>401</errorCode>"));
                assertTrue(call(() -> avTransport(port, "Stop", "")).startsWith("200"));
                until(() -> shown("clip.mp4") == null);
            } finally { files.stop(0); }
        }

        @Test public void miracastOverLan() throws Exception {
            start(true);
            until(() -> status().has("Miracast"));
            // One second of H.264 in MPEG-TS, later cut into RTP packets.
            File stream = ffmpeg(".ts", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-f", "mpegts");
            // The test is the source: it listens for the sink's RTSP connection with a backlog of
            // one, announces itself on 7250, and sends RTP from its own UDP socket.
            try (ServerSocket rtspListener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                 Socket coordination = new Socket(InetAddress.getLoopbackAddress(), 7250);
                 DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                DataOutputStream ready = new DataOutputStream(coordination.getOutputStream());
                // The 28 counts every byte written, length field included: 2+1+1 here, then 1+2+2
                // for the entry that carries the RTSP listener port, then 1+2+16 for the entry
                // with two longs.
                ready.writeShort(4 + 5 + 19); ready.writeByte(1); ready.writeByte(1);
                ready.writeByte(2); ready.writeShort(2); ready.writeShort(rtspListener.getLocalPort());
                ready.writeByte(3); ready.writeShort(16); ready.writeLong(1); ready.writeLong(2);
                ready.flush();
                rtspListener.setSoTimeout(10_000);
                try (Socket rtsp = rtspListener.accept()) {
                    rtsp.setSoTimeout(10_000);
                    Rtsp source = new Rtsp(rtsp);
                    // The source opens with OPTIONS (CSeq 1). The sink answers 200 and then sends
                    // its own OPTIONS, which is answered with the sink's CSeq.
                    source.send("OPTIONS * RTSP/1.0\r\nCSeq: 1\r\nRequire: org.wfa.wfd1.0\r\n\r\n");
                    assertTrue(call(source::read).startsWith("RTSP/1.0 200"));
                    String options = call(source::read);
                    assertTrue(options.startsWith("OPTIONS"));
                    source.send("RTSP/1.0 200 OK\r\nCSeq: " + source.cseq(options) + "\r\nPublic: org.wfa.wfd1.0, SETUP, TEARDOWN, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER\r\n\r\n");
                    // The reply must give the sink's RTP port as "unicast <port> 0 mode=play"; RTP
                    // is sent there, and SETUP must repeat it.
                    source.request("GET_PARAMETER", 2, "wfd_video_formats\r\nwfd_audio_codecs\r\nwfd_client_rtp_ports\r\n");
                    Matcher ports = Pattern.compile("unicast (\\d+) 0 mode=play").matcher(call(source::read));
                    assertTrue(ports.find());
                    int clientPort = Integer.parseInt(ports.group(1));
                    source.request("SET_PARAMETER", 3, "wfd_presentation_url: rtsp://127.0.0.1/wfd1.0/streamid=0 none\r\n");
                    assertTrue(call(source::read).startsWith("RTSP/1.0 200"));
                    // The trigger makes the sink send SETUP for the presentation URL with that
                    // client_port; the source grants session 1234 and answers the PLAY that
                    // follows.
                    source.request("SET_PARAMETER", 4, "wfd_trigger_method: SETUP\r\n");
                    assertTrue(call(source::read).startsWith("RTSP/1.0 200"));
                    String setup = call(source::read);
                    assertTrue(setup, setup.startsWith("SETUP rtsp://127.0.0.1/wfd1.0/streamid=0") && setup.contains("client_port=" + clientPort));
                    source.send("RTSP/1.0 200 OK\r\nCSeq: " + source.cseq(setup) + "\r\nSession: 1234;timeout=30\r\n\r\n");
                    String play = call(source::read);
                    assertTrue(play.startsWith("PLAY"));
                    source.send("RTSP/1.0 200 OK\r\nCSeq: " + source.cseq(play) + "\r\nSession: 1234\r\n\r\n");

                    byte[] ts = Files.readAllBytes(stream.toPath());
                    // Each RTP packet carries 7 TS packets of 188 bytes, 1316 bytes in all, behind
                    // a 12-byte header: payload type 33, sequence, timestamp sequence*3000, SSRC
                    // 0x1234. A 10000-byte file would make 8 packets, the last one carrying 788
                    // bytes.
                    for (int offset = 0, sequence = 0; offset < ts.length; offset += 7 * 188, sequence++) {
                        int length = Math.min(7 * 188, ts.length - offset);
                        ByteBuffer packet = ByteBuffer.allocate(12 + length).put((byte) 0x80).put((byte) 33)
                                .putShort((short) sequence).putInt(sequence * 3000).putInt(0x1234).put(ts, offset, length);
                        rtp.send(new DatagramPacket(packet.array(), packet.capacity(), InetAddress.getLoopbackAddress(), clientPort));
                    }
                    // Reception counts as done once a video/avc track is logged under tag
                    // ProtocolDemo.
                    until(() -> ShadowLog.getLogsForTag("ProtocolDemo").stream()
                            .anyMatch(log -> log.msg.equals("MIRACAST_TRACK video/avc")));
                }
            }
        }

        @Test public void airPlay() throws Exception {
            start(false);
            until(() -> status().optString("AirPlay").startsWith("iPhone"));
            NsdManager nsd = context.getSystemService(NsdManager.class);
            NsdServiceInfo key = new NsdServiceInfo();
            // Removing the fixed prefix leaves the registered service name. Name and type together
            // find the registration in the NsdManager shadow, and that gives the port.
            key.setServiceName(status().getString("AirPlay").substring("iPhone 屏幕镜像中选择 ".length()));
            key.setServiceType("_airplay._tcp.");
            int port = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(key)).getPort();
            try (Socket source = new Socket(InetAddress.getLoopbackAddress(), port)) {
                DataOutputStream media = new DataOutputStream(source.getOutputStream());
                byte[] pcm = new byte[4096];
                for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (i * 37);
                // 20 frames, each with 'P', an int length of 4 + 4096 and an int 0, followed by
                // 4096 bytes of an i*37 pattern; the length covers the zero int and the samples.
                for (int i = 0; i < 20; i++) { media.writeByte('P'); media.writeInt(4 + pcm.length); media.writeInt(0); media.write(pcm); }
                media.flush();
                until(() -> shown("AirPlay ♪") != null);
                // The label's grandparent is taken as the tile; clicking it reveals the controls
                // searched below.
                View tile = (View) shown("AirPlay ♪").getParent().getParent();
                tile.performClick();
                String end = FlexGoStrings.resolve("en", "end_cast");
                until(() -> {
                    View close = find(tile, view -> end.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription()));
                    // The controls take clicks once their fade-in has begun.
                    return close != null && close.isEnabled() && ((View) close.getParent()).getAlpha() > 0 && close.performClick();
                });
                until(() -> shown("AirPlay ♪") == null);
                source.setSoTimeout(5000);
                // -1 shows the receiver closed the source's connection after the cast ended; if
                // nothing arrives within 5 s, the read times out and the test fails.
                assertEquals(-1, source.getInputStream().read());
            }
        }

        @Test public void castWaitsForDeviceCertificate() throws Exception {
            start(false);
            // The AirPlay entry shows that the runtime has filled in its status before the Cast
            // entry is read.
            until(() -> status().optString("AirPlay").startsWith("iPhone"));
            assertEquals("等待 Google 设备证书", status().getString("Google Cast"));
        }

        @Test public void wifiDirectNeedsPrivilegedPermission() throws Exception {
            start(true);
            until(() -> status().has("Miracast"));
            assertEquals("局域网 Miracast 已开启。系统未授权原生无线显示接收", status().getString("Miracast"));
        }

        /** The source side of the RTSP exchange: one message (start line, headers, body) at a time. */
        private static final class Rtsp {
            private final Socket socket;
            Rtsp(Socket socket) { this.socket = socket; }

            /**
             * Writes the text as ASCII and adds nothing; callers supply every CRLF.
             */
            void send(String message) throws IOException { socket.getOutputStream().write(message.getBytes(StandardCharsets.US_ASCII)); }

            void request(String method, int cseq, String body) throws IOException {
                // The Content-Length is the body's char count, which equals its byte count for
                // ASCII.
                send(method + " rtsp://localhost/wfd1.0 RTSP/1.0\r\nCSeq: " + cseq + "\r\nContent-Type: text/parameters\r\nContent-Length: "
                        + body.length() + "\r\n\r\n" + body);
            }

            String read() throws IOException {
                StringBuilder message = new StringBuilder();
                InputStream in = socket.getInputStream();
                int length = 0;
                // Header lines are read up to the blank line. The Content-Length is matched
                // without regard to case and read after the 15 characters of "content-length:".
                for (String line; !(line = line(in)).isEmpty(); ) {
                    message.append(line).append("\r\n");
                    if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
                }
                // Rebuilds the message with CRLFs and appends exactly Content-Length body bytes,
                // or none if the header is missing; readNBytes returns fewer only at end of
                // stream.
                return message.append("\r\n").append(new String(in.readNBytes(length), StandardCharsets.US_ASCII)).toString();
            }

            /**
             * Returns the first CSeq in the message and fails the test if there is none.
             */
            int cseq(String message) {
                Matcher found = Pattern.compile("CSeq: (\\d+)").matcher(message);
                assertTrue(message, found.find());
                return Integer.parseInt(found.group(1));
            }

            private static String line(InputStream in) throws IOException {
                StringBuilder line = new StringBuilder();
                // Reads byte by byte up to LF, dropping CR and turning each byte into one char;
                // end of stream throws, so a closed socket ends read.
                for (int c; (c = in.read()) != '\n'; ) {
                    if (c < 0) throw new IOException("RTSP closed");
                    if (c != '\r') line.append((char) c);
                }
                return line.toString();
            }
        }
    }
}
