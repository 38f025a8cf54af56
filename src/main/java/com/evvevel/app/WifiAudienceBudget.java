/*
 * Gives static checks for relay audiences: an upload-rate estimate for each route type, whether a
 * viewer is confirmed as playing, whether the host has Wi-Fi but no route that could be wired, and
 * whether a screen is a 4K risk.
 */
package com.evvevel.app;

import org.json.JSONArray;
import org.json.JSONObject;

/** Wired-host gate for 4K Wi-Fi audiences and sustained upload limits. */
final class WifiAudienceBudget {
    static final int FIRST_AT_RISK_4K_SCREEN = 7;
    static final double WIRE_MBPS = 50;
    private WifiAudienceBudget() {}

    /**
     * A wired route yields 90% of the measured rate, so 80 gives 72, and NaN when the rate is not
     * positive and finite. A wireless route is capped at 50 and defaults to 50. Any other route
     * yields NaN.
     */
    static double uploadMbps(RelayTopologyPlanner.Route route, double wireMbps) {
        boolean usable = Double.isFinite(wireMbps) && wireMbps > 0;
        if (route == RelayTopologyPlanner.Route.WIRED) return usable ? wireMbps * .9 : Double.NaN;
        if (route == RelayTopologyPlanner.Route.WIRELESS) return usable ? Math.min(WIRE_MBPS, wireMbps) : WIRE_MBPS;
        return Double.NaN;
    }

    /** A viewer counts only with a live service state, a fresh diagnostics report and at least one rendered output. */
    static boolean confirmedViewer(String state, JSONObject status, long rawUpdateMs, long monotonicNowMs) {
        // optLong returns 0 when rendered_outputs is missing, so a report without that field never
        // confirms a viewer.
        return status != null && !"UNKNOWN".equals(state) && !"CLOSED".equals(state)
                && !"FAILED".equals(state) && !"CLEANUP_UNKNOWN".equals(state)
                && RelayMirrorCoordinator.diagnosticsReportFresh(rawUpdateMs, monotonicNowMs)
                && "playing".equals(status.optString("state"))
                && status.optLong("rendered_outputs") > 0;
    }

    /**
     * Returns true only when at least one live, addressed route is Wi-Fi and no such route could
     * be wired. Routes with carrier down or with no addresses are ignored.
     */
    static boolean wifiWithoutWired(JSONArray routes) {
        if (routes == null) return false; boolean wifi = false;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject r = routes.optJSONObject(i);
            if (r == null || r.optBoolean("carrier_down") || r.optJSONArray("addresses") == null
                    || r.optJSONArray("addresses").length() == 0) continue;
            // A non-Wi-Fi route whose owner is unknown may be wired.
            String transport = r.optString("transport");
            if (r.optBoolean("wired_candidate") || "WIRED".equals(r.optString("address_owner_route"))) return false;
            if ("WIFI".equals(transport)) wifi = true;
            else if ("UNKNOWN".equals(r.optString("address_owner_route", "UNKNOWN"))) return false;
        }
        return wifi;
    }

    /**
     * The long cast keeps the product from overflowing an int. 3840×2160 = 8,294,400 qualifies,
     * while 2560×1440 = 3,686,400 does not.
     */
    static boolean atRisk(int generation, int width, int height) {
        return generation >= FIRST_AT_RISK_4K_SCREEN && width > 0 && height > 0
                && (long) width * height >= 8_000_000L;
    }
}
