/*
 * Implements a UPnP media renderer that controllers on the local network can find and drive over
 * HTTP and SOAP. The constructor opens an HTTP server on a free port and announces it through
 * SsdpDiscovery. It then starts a thread that accepts connections and hands each socket to a
 * bounded worker pool. handleHttp serves the device and service descriptions, passes SUBSCRIBE and
 * UNSUBSCRIBE to DlnaEvents, and sends control POSTs through action, dispatch and media on the
 * main thread. Playback state lives in Route objects: one default route per sender address for
 * instance 0, plus routes keyed by connection ids from PrepareForConnection.
 */
package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class DlnaReceiver implements AutoCloseable {
    /**
     * DMR is both the announced SSDP type and the deviceType in the device description.
     */
    private static final String TAG = "ProtocolDemo", DMR = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Sink protocol list returned by GetProtocolInfo and by ConnectionManager events; only
     * http-get transports are offered.
     */
    static final String TYPES = "http-get:*:video/mp4:*,http-get:*:video/webm:*,http-get:*:video/3gpp:*," +
            "http-get:*:audio/mpeg:*,http-get:*:audio/mp4:*,http-get:*:audio/flac:*,http-get:*:audio/wav:*," +
            "http-get:*:audio/ogg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*,http-get:*:image/webp:*";
    private static final String AVTRANSPORT = "AVTransport", RCS = "RenderingControl", CM = "ConnectionManager";
    /**
     * The order here sets the service order in the device description and in handleHttp's routing
     * loop.
     */
    private static final List<String> SERVICES = Arrays.asList(AVTRANSPORT, RCS, CM);
    /**
     * Written by close and read by worker and main-thread code, so it is volatile; once set,
     * dispatch refuses every action.
     */
    private volatile boolean closed;
    private final ProtocolRuntime runtime;
    private final String uuid, name;
    /**
     * Instance-0 routes keyed by the requesting peer's IP address text, so each controller host
     * gets its own default state.
     */
    private final Map<String, Route> defaults = new ConcurrentHashMap<>();
    /**
     * Routes created by PrepareForConnection, keyed by their connection id.
     */
    private final Map<Integer, Route> prepared = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first id 1, so 0 is never given out and stays the default
     * instance.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    private final ServerSocket http;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    /**
     * Two core threads, up to eight, and a queue of 32; extra threads start only once the queue is
     * full, and beyond that execute throws RejectedExecutionException.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(2, 8, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32));
    private final DlnaEvents events;
    private final SsdpDiscovery discovery;

    DlnaReceiver(Context context, ProtocolRuntime runtime, String uuid, String name,
                 Consumer<String> log) throws IOException {
        this.runtime = runtime; this.uuid = "uuid:" + uuid; this.name = name;
        // Port 0 lets the system pick a free port. DlnaEvents gets properties as the callback that
        // renders event bodies.
        http = new ServerSocket(0); events = new DlnaEvents(this::properties);
        // Announced types: root device, the device uuid, the renderer type, then one service URN
        // per entry in SERVICES.
        List<String> types = new ArrayList<>(Arrays.asList("upnp:rootdevice", this.uuid, DMR));
        for (String s : SERVICES) types.add(service(s));
        // If discovery cannot start, the socket and events are closed before rethrowing, because
        // the caller never receives an object to close. The listener thread starts only after this
        // succeeds.
        try { discovery = new SsdpDiscovery(context, http.getLocalPort(), this.uuid, types, log); }
        catch (IOException | RuntimeException e) { http.close(); events.close(); throw e; }
        new Thread(this::listenHttp, "DLNA control").start();
        Log.i(TAG, "DLNA_LISTEN port=" + http.getLocalPort());
    }

    /**
     * For example, "AVTransport" becomes "urn:schemas-upnp-org:service:AVTransport:1".
     */
    private static String service(String s) { return "urn:schemas-upnp-org:service:" + s + ":1"; }
    /**
     * Refreshes AVTransport and RenderingControl subscribers. ConnectionManager changes are
     * signalled separately where connections are added or removed.
     */
    void changed() { if (!closed) { events.changed(AVTRANSPORT); events.changed(RCS); } }
    void rescan() { discovery.rescan(); }

    /**
     * Default instance 0 comes first, then prepared ids in ascending order: prepared ids {3, 1}
     * give "0,1,3".
     */
    private String ids() { StringBuilder b = new StringBuilder("0");
        for (int id : new TreeSet<>(prepared.keySet())) b.append(',').append(id);
        return b.toString(); }

    /**
     * Builds the property set for an event to the given service. sender chooses which default
     * route appears as instance 0. ConnectionManager sends three plain properties. The other
     * services send one LastChange whose Event XML is escaped by element, so it travels as text.
     */
    private String properties(String service, String sender) {
        if (service.equals(CM)) return "<e:property>" + element("SourceProtocolInfo", "") +
                "</e:property><e:property>" + element("SinkProtocolInfo", TYPES) +
                "</e:property><e:property>" + element("CurrentConnectionIDs", ids()) + "</e:property>";
        boolean rcs = service.equals(RCS); StringBuilder b = new StringBuilder();
        // Every prepared route is listed whatever its owner; only instance 0 depends on the
        // subscriber's address.
        appendState(b, rcs, 0, defaults.get(sender));
        for (Route route : prepared.values()) appendState(b, rcs, route.id, route);
        return "<e:property>" + element("LastChange", "<Event xmlns=\"urn:schemas-upnp-org:metadata-1-0/" +
                (rcs ? "RCS" : "AVT") + "/\">" + b + "</Event>") + "</e:property>";
    }

    /**
     * Appends one InstanceID block. A null route reports NO_MEDIA_PRESENT with empty URIs, or
     * volume 100.
     */
    private void appendState(StringBuilder b, boolean rcs, int id, Route r) {
        b.append("<InstanceID val=\"").append(id).append("\">");
        if (rcs) {
            ReceiverVolume v = r == null ? null : r.channel.volume;
            // With no volume object the mute flag is reported as 1, because the null check and
            // muted() share one condition.
            b.append("<Volume channel=\"Master\" val=\"").append(v == null ? 100 : v.level())
                    .append("\"/><Mute channel=\"Master\" val=\"")
                    .append(v == null || v.muted() ? 1 : 0).append("\"/>");
        } else {
            // The URI goes into an attribute value, so it is escaped with attr rather than
            // element.
            String uri = r == null ? "" : attr(r.mediaUri);
            b.append("<TransportState val=\"").append(r == null ? "NO_MEDIA_PRESENT" :
                    r.transport()).append("\"/><AVTransportURI val=\"").append(uri)
                    .append("\"/><CurrentTrackURI val=\"").append(uri).append("\"/>");
        }
        b.append("</InstanceID>");
    }

    /**
     * "&" is replaced first so the entities added after it are not escaped a second time.
     */
    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * Each socket is added to clients before it is queued, so close can reach it even before a
     * worker runs. A rejected socket is removed and closed at once. Any accept failure ends the
     * loop, and it is logged only if the server was not closed on purpose.
     */
    private void listenHttp() {
        while (!http.isClosed()) {
            try { Socket socket = http.accept(); clients.add(socket); try {
                workers.execute(() -> handleHttp(socket));
            } catch (RejectedExecutionException e) { clients.remove(socket); socket.close(); }
            } catch (IOException e) { if (!http.isClosed()) Log.w(TAG, "DLNA HTTP stopped", e); break; }
        }
    }

    /**
     * try-with-resources closes the socket after every path, and finally drops it from clients.
     * Each read may block for at most three seconds.
     */
    private void handleHttp(Socket socket) {
        try (socket) {
            socket.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // The request line must split into method, path and version; anything else gets no
            // reply at all.
            String[] first = line(in).split(" ", 3); if (first.length != 3) return;
            StringBuilder h = new StringBuilder();
            // The header block is capped; oversized requests are dropped.
            for (String x; !(x = line(in)).isEmpty(); ) { h.append(x).append('\n');
                // Headers end at the first empty line or at end of stream, because line returns ""
                // on EOF.
                if (h.length() > 16_000) return; }
            if (first[0].equals("GET") && first[1].equals("/device.xml")) { reply(socket, "200 OK", deviceXml()); return; }
            for (String s : SERVICES) {
                // SUBSCRIBE and UNSUBSCRIBE replies are written by DlnaEvents on this same socket.
                if ((first[0].equals("SUBSCRIBE") || first[0].equals("UNSUBSCRIBE")) && first[1].equals("/event/" + s)) {
                    events.request(socket, first[0], s, headers(h.toString())); return;
                }
                if (first[0].equals("GET") && first[1].equals("/" + s + ".xml")) { reply(socket, "200 OK", DlnaDescription.xml(s)); return; }
                if (!first[0].equals("POST") || !first[1].equals("/control/" + s)) continue;
                // A non-numeric Content-Length throws NumberFormatException, an
                // IllegalArgumentException, and is only logged by the outer catch.
                Map<String, String> headers = headers(h.toString()); int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
                // readFully throws at end of stream if fewer bytes than declared arrive, so a
                // truncated body never reaches the parser.
                if (length < 0 || length > 65_536) return; byte[] data = new byte[length]; in.readFully(data);
                // Quotes are stripped from SOAPACTION. It must name this path's service, as in
                // "urn:schemas-upnp-org:service:AVTransport:1#Play".
                String action = headers.getOrDefault("soapaction", "").replace("\"", "");
                if (!action.startsWith(service(s) + "#")) { reply(socket, "500 Internal Server Error",
                        fault(401, "Invalid Action")); return; }
                // The peer's IP address text identifies the controller for route ownership and
                // session checks. The action name is the text after the last '#'.
                try { reply(socket, "200 OK", action(socket.getInetAddress().getHostAddress(), s,
                        action.substring(action.lastIndexOf('#') + 1), new String(data, StandardCharsets.UTF_8)));
                } catch (Busy b) { reply(socket, "500 Internal Server Error", fault(701, "Transition not available")); }
                catch (XmlPullParserException | IllegalArgumentException | IllegalStateException e) {
                    reply(socket, "500 Internal Server Error", fault(402, "Invalid Args")); }
                return;
            }
            // Any method or path not matched above, including a GET for a control URL, ends here.
            reply(socket, "404 Not Found", "");
        } catch (IOException | IllegalArgumentException e) { Log.d(TAG, "DLNA request ended " + e.getClass().getSimpleName());
        } finally { clients.remove(socket); }
    }

    /**
     * Actions not declared for the service in DlnaDescription are rejected with 402. The work runs
     * on the main thread. If Sessions.onMain fails with an IllegalStateException, its cause chain
     * is searched so a Busy thrown inside still becomes error 701.
     */
    private String action(String sender, String service, String action, String body)
            throws XmlPullParserException, IOException {
        if (!DlnaDescription.has(service, action)) throw new IllegalArgumentException();
        try { return Sessions.onMain(() -> dispatch(sender, service, action, body)); }
        catch (IllegalStateException e) { for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof Busy b) throw b; } throw e; }
    }

    private String dispatch(String sender, String service, String action, String body)
            throws XmlPullParserException, IOException {
        // A receiver that is closing reports 701 instead of touching routes whose channels may be
        // released.
        if (closed) throw new Busy();
        // Only the Input direction is accepted. The single new id is returned as the connection,
        // transport and rendering ids at once.
        if (action.equals("PrepareForConnection")) {
            if (!tag(body, "Direction").equalsIgnoreCase("Input")) throw new IllegalArgumentException();
            int id = nextId.incrementAndGet(); prepared.put(id, new Route(id, sender));
            events.changed(CM); return success(service, action, element("ConnectionID", "" + id) +
                    element("AVTransportID", "" + id) + element("RcsID", "" + id));
        }
        if (action.equals("GetCurrentConnectionIDs"))
            return success(service, action, element("ConnectionIDs", ids()));
        if (action.equals("GetProtocolInfo")) return success(service, action,
                element("Source", "") + element("Sink", TYPES));
        // ConnectionManager actions name a ConnectionID and the other services an InstanceID; a
        // non-numeric value becomes 402.
        int id = Integer.parseInt(tag(body, service.equals(CM) ? "ConnectionID" : "InstanceID"));
        Route route = id == 0 ? defaults.get(sender) : prepared.get(id);
        // A prepared connection can only be used by the address that prepared it; any other sender
        // gets 402.
        if (id != 0 && (route == null || !route.sender.equals(sender))) throw new IllegalArgumentException("Unknown connection");
        // Removes the route and closes its channel. Completing instance 0 when the sender has no
        // default route still succeeds.
        if (action.equals("ConnectionComplete")) { if (route != null) { if (id == 0) defaults.remove(sender);
                else prepared.remove(id); route.channel.close(); events.changed(CM); } return success(service, action, ""); }
        // A missing default route is stored only for Set actions, so queries from a new sender
        // leave no default entry behind.
        if (route == null) { route = new Route(0, sender); if (action.startsWith("Set")) defaults.put(sender, route); }
        // For example, a mediaType of "video/mp4" reports "http-get:*:video/mp4:*".
        if (action.equals("GetCurrentConnectionInfo")) return success(service, action,
                element("RcsID", "" + id) + element("AVTransportID", "" + id) +
                element("ProtocolInfo", route.mediaType.isEmpty() ? "" : "http-get:*:" + route.mediaType + ":*") +
                element("PeerConnectionManager", "") + element("PeerConnectionID", "-1") +
                element("Direction", "Input") + element("Status", "OK"));
        return media(sender, service, action, body, route);
    }

    private String media(String sender, String service, String action, String body, Route route)
            throws XmlPullParserException, IOException {
        // The player, session gate and volume all come from this route's channel, so each route
        // drives its own channel.
        DemoPlayer player = route.channel.player; Sessions gate = route.channel.gate; ReceiverVolume volume = route.channel.volume;
        String answer = "";
        switch (action) {
            case "SetAVTransportURI" -> {
                // An empty URI is accepted and clears the media. Otherwise the scheme must be http
                // or https and a host must be present.
                String uri = tag(body, "CurrentURI"), scheme; Uri parsed = Uri.parse(uri);
                if (!uri.isEmpty() && (((scheme = parsed.getScheme()) == null || (!"http".equalsIgnoreCase(scheme)
                        && !"https".equalsIgnoreCase(scheme))) || parsed.getHost() == null)) throw new IllegalArgumentException();
                // Metadata is optional; when the tag is missing it becomes "".
                String meta; try { meta = tag(body, "CurrentURIMetaData"); } catch (IllegalArgumentException e) { meta = ""; }
                String metadata = meta;
                // On the main thread the gate must let this sender control DLNA, otherwise the
                // result is Busy. Any DLNA playback is stopped before the URI changes. The type is
                // taken from protocolInfo in the metadata: protocolInfo="http-get:*:audio/mpeg:*"
                // yields "audio/mpeg".
                if (!(boolean) Sessions.onMain(() -> { if (!gate.controls(Sessions.Kind.DLNA, sender)) return false;
                        if (player.kind == Sessions.Kind.DLNA) player.stop(true); route.mediaUri = uri; route.metadata = metadata;
                        Matcher m = Pattern.compile("protocolInfo=[\"']http-get:[^:]*:([^:\"']+)", Pattern.CASE_INSENSITIVE).matcher(metadata);
                        route.mediaType = m.find() ? m.group(1) : ""; changed(); return true; })) throw new Busy();
            }
            // The Seek target is parsed before the hop to the main thread, so a bad value fails
            // with 402 before any state changes.
            case "Play", "Pause", "Stop", "Seek" -> { int target = action.equals("Seek") ?
                    timeMs(tag(body, "Target")) : 0; if (!(boolean) Sessions.onMain(() -> {
                    if (!gate.controls(Sessions.Kind.DLNA, sender)) return false; if (action.equals("Play")) {
                        // Play reloads when the player holds another protocol, another URI or
                        // another sender, or is STOPPED; only then does it claim the gate and
                        // start. With no URI, or when the claim fails, the result is Busy.
                        if (route.mediaUri.isEmpty()) return false; if (player.kind != Sessions.Kind.DLNA ||
                                !route.mediaUri.equals(player.uri) || !sender.equals(player.sender) || "STOPPED".equals(player.state))
                            player.load(Sessions.Kind.DLNA, sender, route.mediaUri, route.mediaType); if (!gate.claim(Sessions.Kind.DLNA, sender)) return false;
                        // Pause, Stop and Seek act only while the player is in DLNA mode;
                        // otherwise they still succeed without effect.
                        player.play(); Log.i(TAG, "DLNA_PLAY"); } else if (player.kind == Sessions.Kind.DLNA) {
                            switch (action) { case "Pause" -> player.pause(); case "Stop" -> player.stop(true);
                                default -> player.seek(target); } } changed(); return true; })) throw new Busy(); }
            case "GetTransportInfo" -> answer = element("CurrentTransportState", route.transport()) + element("CurrentTransportStatus",
                    player.kind == Sessions.Kind.DLNA && !player.error.isEmpty() ? "ERROR_OCCURRED" : "OK") + element("CurrentSpeed", "1");
            // Durations and positions come from the player only in DLNA mode; otherwise 00:00:00
            // is sent. The track count is 1 when a URI is set.
            case "GetPositionInfo" -> answer = element("Track", route.mediaUri.isEmpty() ? "0" : "1") + element("TrackDuration",
                    time(player.kind == Sessions.Kind.DLNA ? player.duration : 0)) + element("TrackMetaData", route.metadata) +
                    element("TrackURI", route.mediaUri) + element("RelTime", time(player.kind == Sessions.Kind.DLNA ? player.position : 0)) +
                    element("AbsTime", time(player.kind == Sessions.Kind.DLNA ? player.position : 0)) + element("RelCount", "0") + element("AbsCount", "0");
            case "GetMediaInfo" -> answer = element("NrTracks", route.mediaUri.isEmpty() ? "0" : "1") + element("MediaDuration",
                    time(player.kind == Sessions.Kind.DLNA ? player.duration : 0)) + element("CurrentURI", route.mediaUri) +
                    element("CurrentURIMetaData", route.metadata) + element("NextURI", "") + element("NextURIMetaData", "") +
                    element("PlayMedium", "NETWORK") + element("RecordMedium", "NOT_IMPLEMENTED") + element("WriteStatus", "NOT_IMPLEMENTED");
            case "GetDeviceCapabilities" -> answer = element("PlayMedia", "NETWORK") + element("RecMedia", "NOT_IMPLEMENTED") +
                    element("RecQualityModes", "NOT_IMPLEMENTED");
            case "GetTransportSettings" -> answer = element("PlayMode", "NORMAL") + element("RecQualityMode", "NOT_IMPLEMENTED");
            // Transport actions are offered only once a URI is set.
            case "GetCurrentTransportActions" -> answer = element("Actions", route.mediaUri.isEmpty() ? "" : "Play,Pause,Stop,Seek");
            case "GetVolume" -> answer = element("CurrentVolume", "" + volume.level());
            // Levels outside 0 to 100 get 402. Only the service that received the request is
            // notified.
            case "SetVolume" -> { int level = Integer.parseInt(tag(body, "DesiredVolume")); if (level < 0 || level > 100) throw new IllegalArgumentException();
                volume.level(level); events.changed(service); }
            case "GetMute" -> answer = element("CurrentMute", volume.muted() ? "1" : "0");
            case "SetMute" -> { String mute = tag(body, "DesiredMute");
                // Exactly "0", "1", "false" and "true" are accepted; the match is case-sensitive.
                if (!Arrays.asList("0", "1", "false", "true").contains(mute)) throw new IllegalArgumentException();
                volume.muted(mute.equals("1") || mute.equals("true")); events.changed(service); }
            // Declared actions with no case here return an empty success response.
            default -> { }
        }
        return success(service, action, answer);
    }

    /**
     * Wraps the content as, for example, <u:PlayResponse
     * xmlns:u="urn:schemas-upnp-org:service:AVTransport:1"> inside a SOAP envelope.
     */
    private String success(String service, String action, String content) {
        return envelope("<u:" + action + "Response xmlns:u=\"" + service(service) + "\">" + content +
                "</u:" + action + "Response>");
    }

    /**
     * The SCPD, control and event URLs listed here are the same paths handleHttp matches.
     */
    private String deviceXml() {
        StringBuilder services = new StringBuilder();
        for (String s : SERVICES) services.append("<service>").append(element("serviceType", service(s)))
                .append(element("serviceId", "urn:upnp-org:serviceId:" + s))
                .append(element("SCPDURL", "/" + s + ".xml")).append(element("controlURL", "/control/" + s))
                .append(element("eventSubURL", "/event/" + s)).append("</service>");
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion>" +
                "<major>1</major><minor>0</minor></specVersion><device>" +
                element("deviceType", DMR) + element("friendlyName", name) + element("manufacturer", "ZalneVia") +
                element("modelName", "Muplex") + element("UDN", uuid) + "<serviceList>" + services + "</serviceList></device></root>";
    }

    /**
     * Returns the text of the first start tag with this name, in document order. DOCDECL
     * processing is off. nextText throws XmlPullParserException if the element has child elements,
     * and a missing tag throws IllegalArgumentException; both become 402.
     */
    private static String tag(String xml, String name) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser(); parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
        parser.setInput(new StringReader(xml)); for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next())
            if (e == XmlPullParser.START_TAG && name.equals(parser.getName())) return parser.nextText();
        throw new IllegalArgumentException("Missing " + name);
    }

    /**
     * Reads bytes up to LF or end of stream and drops CR. A line over 4096 bytes raises
     * IOException; end of stream returns whatever was read, possibly "".
     */
    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int b;
        while ((b = in.read()) != -1 && b != '\n') if (b != '\r') { out.write(b);
            if (out.size() > 4096) throw new IOException("HTTP line too long"); }
        return out.toString("US-ASCII");
    }

    /**
     * Names are lowercased and split at the first colon, and the last duplicate wins. Lines
     * without a colon, or that start with one, are skipped.
     */
    private static Map<String, String> headers(String text) {
        Map<String, String> out = new HashMap<>();
        for (String line : text.split("\\r?\\n")) { int i = line.indexOf(':');
            if (i > 0) out.put(line.substring(0, i).trim().toLowerCase(Locale.ROOT), line.substring(i + 1).trim()); }
        return out;
    }

    /**
     * Escapes &, < and >, so nested XML such as LastChange is sent as text, not markup.
     */
    static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</" + name + ">";
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
                body + "</s:Body></s:Envelope>";
    }

    /**
     * A SOAP fault carrying the UPnP error code and description inside detail.
     */
    private static String fault(int code, String text) {
        return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" + element("errorCode", Integer.toString(code)) +
                element("errorDescription", text) + "</UPnPError></detail></s:Fault>");
    }

    /**
     * "00:01:30.5" gives 0*3600 + 1*60 + 30.5 = 90.5 seconds, or 90500 ms. Results are clamped to
     * the range 0 to Integer.MAX_VALUE.
     */
    private static int timeMs(String value) {
        String[] p = value.split(":"); if (p.length != 3) throw new IllegalArgumentException("Expected HH:mm:ss");
        double sec = Integer.parseInt(p[0]) * 3600.0 + Integer.parseInt(p[1]) * 60.0 + Double.parseDouble(p[2]);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, sec * 1000));
    }

    /**
     * 3723456 ms gives 3723 s, shown as "01:02:03"; hours are not wrapped.
     */
    private static String time(int ms) { int sec = ms / 1000; return String.format(Locale.ROOT,
            "%02d:%02d:%02d", sec / 3600, sec / 60 % 60, sec % 60); }

    /**
     * Content-Length counts the UTF-8 bytes of the body, and every reply asks the peer to close
     * the connection.
     */
    private static void reply(Socket socket, String status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nServer: " + DlnaDescription.SERVER +
                "\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + data.length +
                "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        socket.getOutputStream().write(data);
    }

    /**
     * The flag is set first so dispatch starts throwing Busy. Closing the server socket ends the
     * accept loop, and closing client sockets unblocks workers. Channels are then closed and both
     * maps cleared on the main thread.
     */
    @Override public void close() {
        closed = true; discovery.close(); events.close(); try { http.close(); } catch (IOException ignored) { }
        for (Socket socket : clients) try { socket.close(); } catch (IOException ignored) { }
        workers.shutdownNow(); Sessions.onMain(() -> { for (Route r : defaults.values()) r.channel.close();
            for (Route r : prepared.values()) r.channel.close(); defaults.clear(); prepared.clear(); return null; });
    }

    /**
     * Signals that the session gate or shutdown refused the action; it is reported as UPnP error
     * 701.
     */
    private static final class Busy extends RuntimeException { }

    /**
     * Each route owns a channel from the runtime, with changed as its notification callback. The
     * media fields are volatile because the main thread writes them and worker threads read them.
     */
    private final class Route {
        final int id; final String sender; volatile String mediaUri = "", metadata = "", mediaType = "";
        final ProtocolRuntime.Channel channel;
        Route(int id, String sender) { this.id = id; this.sender = sender;
            channel = runtime.mediaChannel(DlnaReceiver.this::changed); }
        /**
         * When the player is in DLNA mode its state is reported; otherwise NO_MEDIA_PRESENT or
         * STOPPED, depending on whether a URI is set.
         */
        String transport() { return channel.player.kind == Sessions.Kind.DLNA ? channel.player.state :
                (mediaUri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED"); }
    }
}
