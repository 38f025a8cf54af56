/*
 * Converts wall assignments between layout objects and JSON. assignment writes one tile's screen
 * rectangle, its rotation and the scene content under an enabled flag, and parseAssignment reads
 * that shape back into a tile plus content, rejecting geometry the layout code would refuse. parse
 * goes one step further and returns the Mapping for the parsed tile.
 */
package com.evvevel.app;

import org.json.JSONException;
import org.json.JSONObject;

final class WallProtocol {
    private WallProtocol() {}

    /**
     * A parsed assignment; sameViewport compares rotation, tile bounds and content exactly with
     * ==, and ignores the tile id and the revision.
     */
    static final class Assignment {
        final WallLayout.Tile tile;
        final WallLayout.Rect content;
        final long revision;

        Assignment(WallLayout.Tile tile, WallLayout.Rect content,
                   long revision) {
            this.tile = tile;
            this.content = content;
            this.revision = revision;
        }

        static boolean sameViewport(Assignment left, Assignment right) {
            // The identity test covers two nulls; exactly one null returns false.
            if (left == right) return true;
            if (left == null || right == null ||
                    left.tile.rotationDegrees != right.tile.rotationDegrees)
                return false;
            return sameRect(left.tile.bounds, right.tile.bounds) &&
                    sameRect(left.content, right.content);
        }

        private static boolean sameRect(WallLayout.Rect left,
                                        WallLayout.Rect right) {
            return left.x == right.x && left.y == right.y &&
                    left.width == right.width && left.height == right.height;
        }
    }

    static JSONObject rect(WallLayout.Rect rect) throws JSONException {
        return new JSONObject()
                .put("x", rect.x)
                .put("y", rect.y)
                .put("w", rect.width)
                .put("h", rect.height);
    }

    /**
     * Always returns an object carrying the revision; enabled stays false, with no geometry, when
     * scene or tileId is null or no tile has that id.
     */
    static JSONObject assignment(WallLayout.Scene scene, String tileId,
                                 long revision) throws JSONException {
        JSONObject result = new JSONObject()
                .put("revision", revision)
                .put("enabled", false);
        if (scene == null || tileId == null) return result;
        for (WallLayout.Tile tile : scene.tiles) {
            if (tileId.equals(tile.id)) {
                return result.put("enabled", true)
                        .put("screen", rect(tile.bounds))
                        .put("rotation", tile.rotationDegrees)
                        .put("content", rect(scene.content));
            }
        }
        return result;
    }

    static Assignment startAssignment(String messageKind, JSONObject start)
            throws JSONException {
        // No wall key means a plain start; a wall object on a start whose kind is not wall is an
        // error. Parsing is handed to RelayWallDraft.parseAssignment.
        if (!start.has("wall")) return null;
        if (!"wall".equals(messageKind)) {
            throw new JSONException("unexpected wall on mirror start");
        }
        return RelayWallDraft.parseAssignment(start.getJSONObject("wall"));
    }

    static Assignment parseAssignment(JSONObject wall) throws JSONException {
        if (wall == null) throw new JSONException("wall assignment missing");
        // Require the wire flag to be an actual boolean rather than a value
        // JSONObject would coerce.
        if (!wall.has("enabled") || !(wall.opt("enabled") instanceof Boolean)) {
            throw new JSONException("wall enabled flag invalid");
        }
        // A disabled assignment yields null, not an Assignment.
        if (!wall.getBoolean("enabled")) return null;

        WallLayout.Rect screen = rect(wall.getJSONObject("screen"));
        WallLayout.Rect content = rect(wall.getJSONObject("content"));
        int rotation = wall.getInt("rotation");
        try {
            // The parsed tile always gets the id local; assignment writes no tile id into the wire
            // shape.
            WallLayout.Tile tile = new WallLayout.Tile(
                    "local", screen, rotation);
            // Built only to validate: Tile rejects a rotation outside the quarter turns, map
            // rejects a non-representable scale, and the returned mapping is discarded.
            WallLayout.map(tile, content);
            // revision defaults to 0 when absent.
            return new Assignment(tile, content,
                    wall.optLong("revision", 0L));
        } catch (IllegalArgumentException invalid) {
            throw new JSONException("invalid wall geometry");
        }
    }

    static WallLayout.Mapping parse(JSONObject wall) throws JSONException {
        Assignment assignment = parseAssignment(wall);
        return assignment == null ? null
                : WallLayout.map(assignment.tile, assignment.content);
    }

    /**
     * Missing keys surface as JSONException from getDouble, and Rect's rejection of non-finite or
     * non-positive sizes is turned into JSONException too, so callers see one exception type.
     */
    private static WallLayout.Rect rect(JSONObject rect) throws JSONException {
        try {
            return new WallLayout.Rect(rect.getDouble("x"), rect.getDouble("y"),
                    rect.getDouble("w"), rect.getDouble("h"));
        } catch (IllegalArgumentException invalid) {
            throw new JSONException("invalid wall geometry");
        }
    }
}
