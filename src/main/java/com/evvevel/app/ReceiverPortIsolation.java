/*
 * Binds an unbound MulticastSocket either to fixed port 48767 with address reuse or to a
 * system-chosen port without reuse, and records the result in a Binding. advertisement,
 * attachHello and readWelcome then publish the isolated port. Each of them first checks that the
 * binding is isolated and still matches the given socket; advertisement returns null when a check
 * fails, and the other two throw JSONException.
 */
package com.evvevel.app;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

import org.json.JSONException;
import org.json.JSONObject;

/** Binds receiver UDP sockets either to the shared default port or to an isolated ephemeral port. */
final class ReceiverPortIsolation {
    static final String HELLO_PORT = "udp_receive_port";
    private static final int DEFAULT_UDP_PORT = 48767;

    static final class Binding {
        final MulticastSocket socket;
        final int port;
        final boolean isolated;

        private Binding(MulticastSocket socket, int port, boolean isolated) {
            this.socket = socket;
            this.port = port;
            this.isolated = isolated;
        }

        /**
         * A binding is current only for the same socket object, still open and bound on the
         * recorded port, with that port valid for its mode.
         */
        boolean current(MulticastSocket candidate) {
            return candidate == socket && !socket.isClosed() && socket.isBound()
                    && socket.getLocalPort() == port
                    && (isolated ? validPort(port) : port == DEFAULT_UDP_PORT);
        }
    }

    /** @throws IOException when the socket is unusable or did not get the expected port. */
    static Binding bind(MulticastSocket socket, boolean isolated) throws IOException {
        // A socket that is already bound is rejected, because a socket can be bound only once.
        if (socket == null || socket.isClosed() || socket.isBound()) {
            throw new IOException("receiver socket unavailable");
        }
        // Reuse must be set before bind to be defined. The shared port enables it so several
        // sockets can bind there, while the isolated socket does not.
        socket.setReuseAddress(!isolated);
        socket.bind(new InetSocketAddress("0.0.0.0",
                isolated ? 0 : DEFAULT_UDP_PORT));
        int actualPort = socket.getLocalPort();
        // Port 0 asks the system for an ephemeral port, which must then lie between 1024 and
        // 65535.
        if ((isolated && !validPort(actualPort))
                || (!isolated && actualPort != DEFAULT_UDP_PORT)) {
            throw new IOException("receiver socket port unavailable");
        }
        return new Binding(socket, actualPort, isolated);
    }

    /** Publishes only a concrete IPv4 unicast endpoint of a current isolated binding; otherwise null. */
    static JSONObject advertisement(Binding binding, MulticastSocket socket,
                                    InetAddress addressToJoin, boolean participating)
            throws JSONException {
        if (binding == null || !binding.isolated || !binding.current(socket) || !participating
                || !(addressToJoin instanceof Inet4Address) || addressToJoin.isAnyLocalAddress()
                || addressToJoin.isLoopbackAddress() || addressToJoin.isMulticastAddress()
                || "255.255.255.255".equals(addressToJoin.getHostAddress())) return null;
        return new JSONObject()
                .put("enabled", true)
                .put("address", addressToJoin.getHostAddress())
                .put("port", binding.port);
    }

    static void attachHello(JSONObject hello, Binding binding, MulticastSocket socket)
            throws JSONException {
        if (hello == null || binding == null || !binding.isolated
                || !binding.current(socket)) {
            throw new JSONException("isolated receiver binding unavailable");
        }
        hello.put(HELLO_PORT, binding.port);
    }

    static FanoutHandshake.Tag readWelcome(JSONObject welcome, Binding binding,
                                           MulticastSocket socket,
                                           boolean requireServerRoute)
            throws JSONException {
        // Both a required server route and a fanout_welcome field are needed; the bound port is
        // then handed to FanoutHandshake.readWelcome.
        if (!requireServerRoute || binding == null || !binding.isolated || !binding.current(socket)
                || welcome == null || !welcome.has("fanout_welcome")) {
            throw new JSONException("isolated receiver route not acknowledged");
        }
        return FanoutHandshake.readWelcome(welcome, true, binding.port);
    }

    static boolean validPort(int port) {
        return port >= 1024 && port <= 65535;
    }
}
