package com.evvevel.host;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * Stand-in for the device's mDNS responder behind NsdManager, for the start: a registered service is also announced
 * and answered on the LAN by JmDNS on the device's address (its first Ethernet IPv4 address), and withdrawn when it
 * is unregistered. Robolectric's NsdManager keeps the registrations and answers the app's listeners.
 */
@Implements(NsdManager.class)
public class HostNsd extends ShadowNsdManager {
    private static final Map<NsdManager.RegistrationListener, ServiceInfo> ANNOUNCED = new ConcurrentHashMap<>();
    /** JmDNS calls block while they probe the LAN, so they run one at a time off the app's threads. */
    private static final ExecutorService RESPONDER = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "host-mdns");
        thread.setDaemon(true);
        return thread;
    });
    private static JmDNS responder;

    @Implementation
    @Override protected void registerService(NsdServiceInfo info, int protocol, NsdManager.RegistrationListener listener) {
        super.registerService(info, protocol, listener);
        ServiceInfo service = ServiceInfo.create(info.getServiceType().replaceFirst("\\.*$", ".local."),
                info.getServiceName(), info.getPort(), 0, 0, info.getAttributes());
        ANNOUNCED.put(listener, service);
        RESPONDER.execute(() -> {
            try {
                if (responder() != null) responder.registerService(service);
            } catch (IOException e) {
                System.err.println("host: mDNS " + service.getQualifiedName() + ": " + e);
            }
        });
    }

    @Implementation
    @Override protected void unregisterService(NsdManager.RegistrationListener listener) {
        super.unregisterService(listener);
        ServiceInfo service = ANNOUNCED.remove(listener);
        if (service != null) RESPONDER.execute(() -> {
            if (responder != null) responder.unregisterService(service);
        });
    }

    private static JmDNS responder() throws IOException {
        if (responder != null) return responder;
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || !nic.getName().startsWith("eth")) continue;
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return responder = JmDNS.create(address, "Android-" + address.getHostAddress().replace('.', '-'));
                }
            }
        }
        return null;
    }
}
