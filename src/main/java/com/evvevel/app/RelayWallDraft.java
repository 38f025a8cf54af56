/*
 * Turns JSON wall drafts into WallLayout scenes and single-screen assignments, and writes a scene
 * back out as a per-target JSON summary. Every rectangle goes through rect, which checks bounds
 * before building it. WallLayout.map is then called only for its IllegalArgumentException, and
 * every such geometry failure is rethrown as JSONException. summary recomputes each tile's mapping
 * and writes missing source or destination rectangles as JSON null.
 */
package com.evvevel.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RelayWallDraft {
  private static final double MAX_COORDINATE = 1_000_000.0d;
  /**
   * This is 524288 units; together with the 0.05 floor in rect it bounds each width and height.
   */
  private static final double MAX_SIZE = 512.0d * 1024.0d;

  private RelayWallDraft() {}

  static WallLayout.Scene parse(JSONObject root, List<String> expectedTargets) throws JSONException {
    // An empty target list is rejected, so a draft with no tiles can never pass the count check
    // below.
    if (root == null || expectedTargets == null || expectedTargets.size() < 1) {
      throw new JSONException("incomplete wall draft");
    }
    WallLayout.Rect content = rect(root.getJSONObject("content"));
    JSONArray array = root.getJSONArray("tiles");
    // Equal counts, unique expected ids and per-tile membership checks together force each
    // expected target to appear exactly once.
    if (array.length() != expectedTargets.size()) {
      throw new JSONException("target count mismatch");
    }
    Set<String> expected = new HashSet<>(expectedTargets);
    Set<String> received = new HashSet<>();
    List<WallLayout.Tile> tiles = new ArrayList<>();
    // Repeated expected ids shrink the set, e.g. [a, a] gives size 1 against 2.
    if (expected.size() != expectedTargets.size()) {
      throw new JSONException("duplicate target");
    }
    for (int index = 0; index < array.length(); index++) {
      JSONObject item = array.getJSONObject(index);
      String id = item.getString("id");
      // received.add returns false on a repeat, so tiles [a, a] against [a, b] fail on the second
      // a.
      if (!expected.contains(id) || !received.add(id)) {
        throw new JSONException("unexpected target");
      }
      int rotation = item.getInt("rotation");
      if (rotation != 0) {
        throw new JSONException("rotation not supported by draft editor");
      }
      try {
        WallLayout.Tile tile = new WallLayout.Tile(id, rect(item.getJSONObject("screen")), rotation);
        // Mapping is computed only to reject geometry that cannot be laid out.
        WallLayout.map(tile, content);
        tiles.add(tile);
      } catch (IllegalArgumentException exception) {
        throw new JSONException("invalid geometry");
      }
    }
    return new WallLayout.Scene(content, tiles);
  }

  static JSONObject summary(WallLayout.Scene scene, long revision) throws JSONException {
    JSONArray targets = new JSONArray();
    for (WallLayout.Tile tile : scene.tiles) {
      WallLayout.Mapping mapping = WallLayout.map(tile, scene.content);
      targets.put(new JSONObject()
              .put("address", tile.id)
              .put("has_content", mapping.visible)
              .put("source", mapping.source == null ? JSONObject.NULL : rectJson(mapping.source))
              .put("destination", mapping.destination == null ? JSONObject.NULL : rectJson(mapping.destination)));
    }
    return new JSONObject()
            .put("ok", true)
            .put("state", "DRAFT_ONLY")
            .put("revision", revision)
            .put("targets", targets)
            .put("presentation", "UNKNOWN");
  }

  static WallProtocol.Assignment parseAssignment(JSONObject item) throws JSONException {
    // opt yields null when enabled is absent, so only a literal true passes; a missing rotation
    // makes getInt throw.
    if (item == null || !Boolean.TRUE.equals(item.opt("enabled")) || item.getInt("rotation") != 0) {
      throw new JSONException("invalid assignment");
    }
    WallLayout.Rect screen = rect(item.getJSONObject("screen"));
    WallLayout.Rect content = rect(item.getJSONObject("content"));
    try {
      WallLayout.Tile tile = new WallLayout.Tile("local", screen, 0);
      WallLayout.map(tile, content);
      // A missing revision becomes 0.
      return new WallProtocol.Assignment(tile, content, item.optLong("revision", 0L));
    } catch (IllegalArgumentException exception) {
      throw new JSONException("invalid geometry");
    }
  }

  private static WallLayout.Rect rect(JSONObject object) throws JSONException {
    double x = object.getDouble("x");
    double y = object.getDouble("y");
    double w = object.getDouble("w");
    double h = object.getDouble("h");
    // NaN and infinities fail isFinite; a width of 0.04 fails the size floor.
    if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(w) || !Double.isFinite(h)
            || Math.abs(x) > MAX_COORDINATE || Math.abs(y) > MAX_COORDINATE
            || w < 0.05d || h < 0.05d || w > MAX_SIZE || h > MAX_SIZE) {
      throw new JSONException("out of range geometry");
    }
    // The Rect constructor may still reject values that pass the range checks.
    try {
      return new WallLayout.Rect(x, y, w, h);
    } catch (IllegalArgumentException exception) {
      throw new JSONException("invalid geometry");
    }
  }

  private static JSONObject rectJson(WallLayout.Rect rect) throws JSONException {
    return new JSONObject()
            .put("x", rect.x).put("y", rect.y)
            .put("w", rect.width).put("h", rect.height);
  }
}
