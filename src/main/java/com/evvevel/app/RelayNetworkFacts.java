/*
 * Gathers a point-in-time view of the device's networks and process resources. observe walks each
 * network ConnectivityManager lists, skipping those without link properties or a resolvable
 * interface index, and builds an immutable Link from link properties, capabilities and sysfs
 * attributes, then adds memory figures and rate samples into a Snapshot. Snapshot finds which link
 * owns an address and writes everything to JSON, with unknown measurements as JSON null.
 * lostBoundAddress rechecks an earlier Link against current state. Rate sampling keeps static
 * baselines shared by all callers, so the first observe reports NaN for CPU and transmit rate.
 */
package com.evvevel.app;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayNetworkFacts {
  /**
   * One observed network: route comes from route(), phyMbps stays NaN unless the link is WIRED and
   * sysfs gives a positive speed, and the reported kbps are 0 when capabilities were missing.
   */
  static final class Link {
    final Network network;
    final String iface;
    final List<String> addresses;
    final String label;
    final RelayTopologyPlanner.Route route;
    final boolean carrierDown;
    final double phyMbps;
    final int reportedUpKbps;
    final int reportedDownKbps;

    Link(Network network,
         String iface,
         List<String> addresses,
         String label,
         RelayTopologyPlanner.Route route,
         boolean carrierDown,
         double phyMbps,
         int reportedUpKbps,
         int reportedDownKbps) {
      this.network = network;
      this.iface = iface;
      // The list is copied, so later changes to the caller's list do not reach the link.
      this.addresses = Collections.unmodifiableList(new ArrayList<>(addresses));
      this.label = label;
      this.route = route;
      this.carrierDown = carrierDown;
      this.phyMbps = phyMbps;
      this.reportedUpKbps = reportedUpKbps;
      this.reportedDownKbps = reportedDownKbps;
    }

    /**
     * A wired route with its carrier down is excluded, which keeps such links out of
     * Snapshot.wired and marks them false in the JSON wired_candidate field.
     */
    boolean wired() {
      return route == RelayTopologyPlanner.Route.WIRED && !carrierDown;
    }
  }

  private RelayNetworkFacts() {
  }

  /**
   * Returns true only on positive evidence of loss; a null context, a missing ConnectivityManager
   * or any runtime failure, including a null address, yields false.
   */
  static boolean lostBoundAddress(Context context, Link link, InetAddress address) {
    if (context == null) {
      return false;
    }
    try {
      // Carrier loss counts first; then the link's interface and exact address are checked.
      if ("0".equals(readInterface(link.iface, "carrier"))) return true;
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      if (manager == null) return false;
      LinkProperties properties = manager.getLinkProperties(link.network);
      // No link properties means the network no longer exists, so the address is gone with it.
      if (properties == null) return true;
      // The network now sits on a different interface than when the Link was observed.
      if (!Objects.equals(link.iface, properties.getInterfaceName())) return true;
      for (LinkAddress item : properties.getLinkAddresses()) {
        if (address.equals(item.getAddress())) return false;
      }
      return true;
    } catch (RuntimeException ignoredFailure) {
      return false;
    }
  }

  static Snapshot observe(Context context) {
    long observedMs = SystemClock.elapsedRealtime();
    ArrayList<Link> links = new ArrayList<>();
    // -1 marks memory as unknown; json() turns any negative value into null.
    long availableMemory = -1L;
    boolean lowMemory = false;
    if (context != null) {
      try {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
          for (Network network : manager.getAllNetworks()) {
            // Each network has its own try, so a failure drops only that network from the
            // snapshot.
            try {
              LinkProperties properties = manager.getLinkProperties(network);
              NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
              if (properties == null) continue;
              String iface = properties.getInterfaceName();
              int index;
              try {
                // Without an interface index the addresses cannot be scoped, so the whole network
                // is skipped.
                index = LanIp.interfaceIndex(iface);
              } catch (RuntimeException ignoredInterface) {
                continue;
              }
              ArrayList<String> addresses = new ArrayList<>();
              for (LinkAddress item : properties.getLinkAddresses()) {
                InetAddress address = item.getAddress();
                try {
                  // An address that throws UnknownHostException is dropped but the link is kept,
                  // possibly with no addresses.
                  addresses.add(LanIp.text(LanIp.onInterface(address, index)));
                } catch (UnknownHostException ignoredAddress) {
                }
              }
              // Only a literal "0" means down; an unreadable attribute reads as "" and leaves
              // carrierDown false.
              boolean carrierDown = "0".equals(readInterface(iface, "carrier"));
              try {
                NetworkInterface nativeInterface = iface == null
                    ? null : NetworkInterface.getByName(iface);
                if (nativeInterface != null && !nativeInterface.isUp()) {
                  // An interface reported down also counts as carrier loss.
                  carrierDown = true;
                }
              } catch (Exception ignored) {
              }
              RelayTopologyPlanner.Route route = route(capabilities);
              double phyMbps = Double.NaN;
              if (route == RelayTopologyPlanner.Route.WIRED) {
                try {
                  // An unreadable speed reads as "" and makes parseDouble throw, leaving NaN; a
                  // non-positive value such as -1 is also turned into NaN.
                  phyMbps = Double.parseDouble(readInterface(iface, "speed"));
                  if (!Double.isFinite(phyMbps) || phyMbps <= 0.0) phyMbps = Double.NaN;
                } catch (Exception ignored) {
                }
              }
              links.add(new Link(
                  network,
                  iface,
                  addresses,
                  LanMediaTransport.label(capabilities),
                  route,
                  carrierDown,
                  phyMbps,
                  capabilities == null ? 0 : capabilities.getLinkUpstreamBandwidthKbps(),
                  capabilities == null ? 0 : capabilities.getLinkDownstreamBandwidthKbps()));
            } catch (RuntimeException ignoredNetwork) {
            }
          }
        }
        // This shares the outer try with the network listing, so if getSystemService or
        // getAllNetworks throws, memory stays at -1 and not low.
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager != null) {
          ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
          activityManager.getMemoryInfo(info);
          availableMemory = info.availMem;
          lowMemory = info.lowMemory;
        }
      } catch (RuntimeException ignored) {
      }
    }
    // Sampled even with a null context, so CPU and transmit rates do not depend on a Context.
    double[] resources = sampleRates(observedMs);
    Runtime runtime = Runtime.getRuntime();
    // Heap still available to grow into is max minus used (total minus free); for example max 256
    // MB, total 100 MB and free 20 MB give 176 MB.
    long heapRemaining = Math.max(
        0L, runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory());
    return new Snapshot(
        observedMs, links, availableMemory, heapRemaining, lowMemory,
        resources[0], resources[1]);
  }

  private static RelayTopologyPlanner.Route route(NetworkCapabilities c) {
    if (c == null) return RelayTopologyPlanner.Route.UNKNOWN;
    // Wireless transports are checked first, so a network that also reports Ethernet is classed
    // WIRELESS.
    if (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        || c.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        || c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
      return RelayTopologyPlanner.Route.WIRELESS;
    }
    // USB counts as wired only on API level S and later; below that a USB-only network is UNKNOWN.
    boolean wired = c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        && c.hasTransport(NetworkCapabilities.TRANSPORT_USB));
    // A VPN over Ethernet or USB is UNKNOWN rather than WIRED.
    return wired && !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        ? RelayTopologyPlanner.Route.WIRED
        : RelayTopologyPlanner.Route.UNKNOWN;
  }

  /**
   * Baselines and last results shared by every caller; lastAt of 0 means no baseline has been
   * taken yet.
   */
  private static long lastAt;
  private static long lastCpu;
  private static long lastTx;
  private static double cpu = Double.NaN;
  private static double tx = Double.NaN;

  // Updates the process CPU fraction and own-UID transmit rate at most once per second.
  private static synchronized double[] sampleRates(long at) {
    try {
      long cpuTime = android.os.Process.getElapsedCpuTime();
      long uidTx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
      // The first call only stores baselines and returns the initial NaN values.
      if (lastAt == 0L) {
        lastAt = at;
        lastCpu = cpuTime; lastTx = uidTx;
      } else if (at - lastAt >= 1_000L) {
        long elapsed = at - lastAt;
        // CPU milliseconds per elapsed millisecond, divided by processor count and capped at 1;
        // 2000 ms of CPU over 1000 ms on 4 cores gives 0.5. A counter that went backwards gives
        // NaN.
        cpu = cpuTime >= lastCpu
            ? Math.min(1.0, (double) (cpuTime - lastCpu) / elapsed
            / Math.max(1, Runtime.getRuntime().availableProcessors()))
            : Double.NaN;
        // Bytes times 0.008 over milliseconds is Mbit/s: 1,250,000 bytes over 1000 ms gives 10.0.
        // A negative or decreasing counter gives NaN.
        tx = uidTx >= 0L && lastTx >= 0L && uidTx >= lastTx
            ? (uidTx - lastTx) * 0.008 / elapsed
            : Double.NaN;
        lastAt = at;
        lastCpu = cpuTime; lastTx = uidTx;
      }
    } catch (RuntimeException ignored) {
      // A failure clears both rates but keeps the baselines, so the next successful sample
      // measures from them.
      cpu = Double.NaN;
      tx = Double.NaN;
    }
    return new double[] { cpu, tx };
  }

  /**
   * Immutable result of observe; the link list is copied and wrapped unmodifiable.
   */
  final static class Snapshot {
    final long observedMs;
    final List<Link> links;
    final long availableMemory;
    final long heapRemaining;
    final boolean lowMemory;
    final double processCpu;
    final double uidTxMbps;

    Snapshot(long observedMs,
             List<Link> links,
             long availableMemory,
             long heapRemaining,
             boolean lowMemory,
             double processCpu,
             double uidTxMbps) {
      this.observedMs = observedMs;
      this.links = Collections.unmodifiableList(new ArrayList<>(links));
      this.availableMemory = availableMemory;
      this.heapRemaining = heapRemaining;
      this.lowMemory = lowMemory;
      this.processCpu = processCpu;
      this.uidTxMbps = uidTxMbps;
    }

    /**
     * UNKNOWN both when no link matches and when the match is ambiguous.
     */
    RelayTopologyPlanner.Route addressOwnerRoute(String address) {
      Link link = owner(address);
      return link == null ? RelayTopologyPlanner.Route.UNKNOWN : link.route;
    }

    /**
     * Among links with carrier up, finds the one with an address that LanIp.sameRoute pairs with
     * the given address; matches on two different networks return null, and several matches on one
     * network keep the last.
     */
    Link owner(String address) {
      Link owner = null;
      for (Link candidate : links) {
        if (candidate.carrierDown
            || candidate.addresses.stream().noneMatch(item -> LanIp.sameRoute(item, address))) {
          continue;
        }
        if (owner != null && !owner.network.equals(candidate.network)) return null;
        owner = candidate;
      }
      return owner;
    }

    /**
     * Like owner but only over Link.wired() links and matching with LanIp.sameHost, with the same
     * null result when two networks match.
     */
    Link wired(String address) {
      Link owner = null;
      for (Link link : links) {
        if (!link.wired()
            || link.addresses.stream().noneMatch(item -> LanIp.sameHost(item, address))) continue;
        if (owner != null && !owner.network.equals(link.network)) return null;
        owner = link;
      }
      return owner;
    }

    JSONObject json() throws JSONException {
      JSONArray array = new JSONArray();
      for (Link link : links) {
        // A negative estimate is written as JSON null.
        long mediaPayloadKbps = ShareService.estimatedMediaPayloadKbps(link.addresses);
        double validatedPayload = RelayCalibration.measuredUpload(link);
        array.put(new JSONObject()
            .put("network_handle", link.network.getNetworkHandle())
            .put("interface", link.iface)
            .put("addresses", new JSONArray(link.addresses))
            .put("transport", link.label)
            .put("address_owner_route", link.route.name())
            .put("wired_candidate", link.wired())
            .put("carrier_down", link.carrierDown)
            .put("route_proof", "LINK_ADDRESS_OWNER_NOT_ACTIVE_SOCKET_EGRESS")
            .put("negotiated_phy_mbps", finite(link.phyMbps))
            .put("phy_scope", Double.isFinite(link.phyMbps)
                ? "LOCAL_SYSFS_SPEED_NOT_MEASURED_GOODPUT" : "UNKNOWN")
            .put("measured_payload_mbps", finite(validatedPayload))
            .put("planning_upload_mbps", finite(WifiAudienceBudget.uploadMbps(
                link.route, validatedPayload)))
            .put("relay_reserved_payload_kbps", WiredTcpRelay.reservedPayloadKbps(link.network))
            .put("non_relay_media_payload_kbps", mediaPayloadKbps >= 0
                ? mediaPayloadKbps : JSONObject.NULL)
            .put("media_load_scope", "LOCAL_SOURCE_NOMINAL_PER_ACTIVE_TCP_COPY_"
                + "OR_OBSERVED_CONVERTED_WIRE_ESTIMATE")
            .put("reported_upstream_kbps", link.reportedUpKbps > 0
                ? link.reportedUpKbps : JSONObject.NULL)
            .put("reported_downstream_kbps", link.reportedDownKbps > 0
                ? link.reportedDownKbps : JSONObject.NULL));
      }
      // Unknown memory (negative) and non-finite rates become null;
      // known_local_business_paths_wired is either true or null, never false.
      return new JSONObject()
          .put("schema", "flexgo-relay-facts/1")
          .put("facts_version", 1)
          .put("wire_fanout_version", 1)
          .put("wired_bound_forwarding_version", 1)
          .put("relay_control_version", 1)
          .put("route_calibration_version", 1)
          .put("observed_elapsed_ms", observedMs)
          .put("links", array)
          .put("available_memory_bytes", availableMemory >= 0 ? availableMemory : JSONObject.NULL)
          .put("java_heap_remaining_bytes", heapRemaining)
          .put("low_memory", lowMemory)
          .put("process_cpu_fraction", finite(processCpu))
          .put("uid_tx_counter_estimate_mbps", finite(uidTxMbps))
          .put("uid_counter_scope",
              "OWN_UID_ALL_NETWORKS_NOT_WIFI_ONLY_NOT_CODEC_PAYLOAD_ROUTER_CAPACITY_OR_AIRTIME")
          .put("measured_payload_mbps", finite(RelayCalibration.measuredUpload(
              RelayControlServer.localAddress())))
          .put("known_local_business_paths_wired", RelayCalibration.posture() == 4
              ? Boolean.TRUE : JSONObject.NULL)
          .put("scope", "OPTIONAL_WIRED_FORWARDER_AND_BOUNDED_LAN_CALIBRATION");
    }
  }

  /**
   * Reads a /sys/class/net attribute as trimmed ASCII, returning "" for any invalid name or read
   * failure.
   */
  private static String readInterface(String iface, String name) {
    // Rejecting "/", "." and ".." keeps the path a direct child of /sys/class/net/<iface>.
    if (iface == null || iface.isEmpty() || iface.contains("/")
        || iface.equals(".") || iface.equals("..")) return "";
    File attribute = new File(new File("/sys/class/net", iface), name);
    try (FileInputStream input = new FileInputStream(attribute)) {
      byte[] data = new byte[128];
      // A single read of at most 128 bytes; trim drops the trailing newline sysfs values carry.
      int count = input.read(data);
      return count <= 0 ? "" : new String(data, 0, count, StandardCharsets.US_ASCII).trim();
    } catch (Exception ignored) {
      return "";
    }
  }

  // Android's JSONObject rejects NaN/Infinity. A missing measurement is therefore an
  // explicitly JSON-null field, never an invalid numeric token or a flattened zero.
  private static Object finite(double value) {
    return Double.isFinite(value) ? value : JSONObject.NULL;
  }
}
