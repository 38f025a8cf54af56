// Stand-in for the update server behind https://updates.example, which can't be had: serves the
// files of one folder (the release feed android-release.json and what it names) under /download/
// over HTTPS. Its key is the JVM's javax.net.ssl.keyStore (stubs/updates/updates.p12, also the
// trust store), and jdk.net.hosts.file (stubs/updates/hosts) points updates.example at 127.0.0.1.
package com.evvevel.host;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class UpdateServer implements Closeable {
    private final HttpsServer server;

    public UpdateServer(File folder, InetSocketAddress address) throws IOException {
        server = HttpsServer.create(address, 0);
        try {
            server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        server.createContext("/download/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/download/".length());
            File file = new File(folder, name);
            byte[] body = "GET".equals(exchange.getRequestMethod()) && name.matches("[\\w.+-]+")
                    && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the server on 127.0.0.1 (port 443 unless given) until the JVM ends: FOLDER [PORT]. */
    public static void main(String[] args) throws IOException {
        new UpdateServer(new File(args[0]), new InetSocketAddress(InetAddress.getLoopbackAddress(),
                args.length > 1 ? Integer.parseInt(args[1]) : 443));
    }
}
