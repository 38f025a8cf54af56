/*
 * Rewrites a saved wall layout by replacing each tile's slot id with the viewer id mapped to it,
 * keeping its bounds and rotation. map() requires every slot to be mapped, while known() skips
 * unmapped slots. Both throw IllegalArgumentException for a malformed id or for one viewer used
 * twice.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Replaces saved stable slots with the live identities they resolve to.
 * Missing, duplicate or malformed mappings refuse the request instead of
 * silently dropping or rerouting a slot. */
final class PresenterLiveMapping {
    private PresenterLiveMapping() {}

    static WallLayout.Scene map(WallLayout.Scene saved,
                               Map<String, String> slotToViewerId) {
        return map(saved, slotToViewerId, true);
    }

    /** Same translation, but slots without a mapping are skipped. Duplicate
     * or malformed identities are still rejected. */
    static WallLayout.Scene known(WallLayout.Scene saved,
                                 Map<String, String> slotToViewerId) {
        return map(saved, slotToViewerId, false);
    }

    private static WallLayout.Scene map(WallLayout.Scene saved,
                                       Map<String, String> slotToViewerId,
                                       boolean requireCompleteVerified) {
        // A null or empty wall throws even in the lenient mode.
        if (saved == null || slotToViewerId == null || saved.tiles.isEmpty())
            throw new IllegalArgumentException("missing wall");
        List<WallLayout.Tile> mapped = new ArrayList<>();
        Set<String> verified = new HashSet<>();
        for (WallLayout.Tile slot : saved.tiles) {
            String viewerId = slotToViewerId.get(slot.id);
            if (viewerId == null && !requireCompleteVerified) continue;
            // Ids must be 8 to 64 letters, digits or hyphens. verified.add returns false on a
            // viewer's second use, so two slots that map to the same viewer reject the whole
            // request.
            if (viewerId == null ||
                    !viewerId.matches("[A-Za-z0-9-]{8,64}") ||
                    !verified.add(viewerId)) {
                throw new IllegalArgumentException(
                        "missing or ambiguous viewer identity");
            }
            // The tile keeps its geometry and takes the viewer's identity.
            mapped.add(new WallLayout.Tile(viewerId, slot.bounds,
                    slot.rotationDegrees));
        }
        // This is reached only through known() when no slot had a mapping; it returns null instead
        // of throwing.
        if (mapped.isEmpty()) return null;
        return new WallLayout.Scene(saved.content, mapped);
    }
}
