/*
 * Keeps a set of selected device keys in line with the current list of discovered FlexGoDevice
 * cards, and turns those keys into IP addresses for the wire. A key may be a card id or an IP.
 * canonical and updatedCard map older keys onto current cards, and migrate rewrites the selection
 * in place. address, addresses and wireScene resolve keys to IPs, falling back to the key itself
 * when no card matches.
 */
package com.evvevel.app;

import com.zalnevia.flexgo.ui.FlexGoDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeviceRouteSelection {

    private DeviceRouteSelection() {
    }

    static String canonical(final String value, final List<FlexGoDevice> devices) {
        for (final FlexGoDevice device : devices) {
            if (device.getId().equals(value)) return value;
        }
        for (final FlexGoDevice device : devices) {
            if (device.getIp().equals(value)) return device.getId();
        }
        return value;
    }

    /**
     * Keys found in the previous list follow their card to its current id; other keys are
     * canonicalized against the current list. The LinkedHashSet keeps order and merges keys that
     * resolve to one id. The caller's set is cleared and refilled, so the same object stays in
     * use.
     */
    static void migrate(
            final Set<String> selected,
            final List<FlexGoDevice> previous,
            final List<FlexGoDevice> current) {
        final Set<String> migrated = new LinkedHashSet<>();
        for (final String key : selected) {
            final FlexGoDevice before = byId(key, previous);
            final FlexGoDevice after = before == null ? null : updatedCard(before, current);
            migrated.add(after == null ? canonical(key, current) : after.getId());
        }
        selected.clear();
        selected.addAll(migrated);
    }

    private static FlexGoDevice byId(final String key, final List<FlexGoDevice> devices) {
        for (final FlexGoDevice candidate : devices) {
            if (candidate.getId().equals(key)) return candidate;
        }
        return null;
    }

    /**
     * Never returns null: with no exact id match and no IP-and-name match, the old card is
     * returned as it is.
     */
    private static FlexGoDevice updatedCard(
            final FlexGoDevice before,
            final List<FlexGoDevice> devices) {
        final FlexGoDevice exact = byId(before.getId(), devices);
        if (exact != null) return exact;
        // A card keyed by its IP (or "legacy:" plus its IP) adopts the
        // current card with the same IP and name.
        if (before.getId().equals(before.getIp())
                || before.getId().equals("legacy:" + before.getIp())) {
            for (final FlexGoDevice candidate : devices) {
                if (before.getIp().equals(candidate.getIp())
                        && before.getName().equals(candidate.getName())) {
                    return candidate;
                }
            }
        }
        return before;
    }

    /**
     * Removes duplicates by updated id, so the first previous card to map onto an id wins.
     */
    static List<FlexGoDevice> previousWithCurrentKeys(
            final List<FlexGoDevice> previous,
            final List<FlexGoDevice> current) {
        final List<FlexGoDevice> result = new ArrayList<>();
        final Set<String> keys = new LinkedHashSet<>();
        for (final FlexGoDevice before : previous) {
            final FlexGoDevice after = updatedCard(before, current);
            if (keys.add(after.getId())) result.add(after);
        }
        return result;
    }

    /**
     * Maps IP to key only for keys that have a card and pass DiscoveryWire.identity. When two keys
     * share an IP, the later one in selection order replaces the earlier.
     */
    static Map<String, String> installations(
            final Set<String> selected,
            final List<FlexGoDevice> devices) {
        final Map<String, String> result = new HashMap<>();
        for (final String key : selected) {
            final FlexGoDevice device = byId(key, devices);
            if (device != null && DiscoveryWire.identity(key)) result.put(device.getIp(), key);
        }
        return result;
    }

    static String address(final String key, final List<FlexGoDevice> devices) {
        final FlexGoDevice device = byId(key, devices);
        return device == null ? key : device.getIp();
    }

    static JSONArray addresses(
            final Set<String> selected,
            final List<FlexGoDevice> devices) {
        final JSONArray result = new JSONArray();
        for (final String key : selected) result.put(address(key, devices));
        return result;
    }

    /**
     * Rewrites each tile id in the scene JSON to its resolved address. A null scene passes
     * through, and malformed JSON or a missing field throws. Addresses are normalized through
     * LanIp before the duplicate check.
     */
    static String wireScene(final String scene, final List<FlexGoDevice> devices) throws Exception {
        if (scene == null) return null;
        final JSONObject object = new JSONObject(scene);
        final JSONArray tiles = object.getJSONArray("tiles");
        final Set<String> routes = new LinkedHashSet<>();
        for (int i = 0; i < tiles.length(); i++) {
            final JSONObject tile = tiles.getJSONObject(i);
            final String route = address(tile.getString("id"), devices);
            // Several storage keys may resolve to one address; such
            // duplicates are rejected.
            if (!LanIp.unicast(route) || !routes.add(LanIp.text(LanIp.parse(route)))) {
                throw new IllegalArgumentException("INVALID_OR_DUPLICATE_ROUTE");
            }
            tile.put("id", route);
        }
        return object.toString();
    }

    /**
     * Builds a new array from each entry's optString value, so the result holds only strings.
     */
    static JSONArray copy(final JSONArray source) {
        final JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) result.put(source.optString(i));
        return result;
    }
}
