/*
 * Relays call signalling between the source and viewer sides of a live link, keeping a Room per
 * link token in a static map. Each Room holds one capped event queue per side plus the join
 * instance each side currently uses. exchange is synchronized on the class and is the only code
 * that reads or changes rooms. Source-side calls reach it in-process through send; viewer requests
 * arrive through receive, and viewer-side send POSTs them to the link's address. A client joins
 * with a 32-hex instance, then polls for events newer than a sequence number, exchanges offer,
 * answer and candidate values, and finally closes.
 */
package com.evvevel.app;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Conversation signalling between the source and viewer sides of a live link, kept in small JSON queues. */
final class LiveMeeting {
    static final String PATH = "/api/live/conversation";

    /**
     * 32 lowercase hex characters, the format valid() accepts.
     */
    static String key() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static boolean valid(String value) {
        return value != null && value.matches("[a-f0-9]{32}");
    }

    static synchronized JSONObject exchange(Link link, boolean fromSource, JSONObject request)
            throws JSONException {
        if (!PresenterLiveCoordinator.conversationCurrent(link) || request == null) {
            return fail("此路投屏已结束");
        }
        long now = SystemClock.elapsedRealtime();
        // Rooms idle for more than 120 s are purged on any call, before this call's room is looked
        // up and refreshed.
        rooms.values().removeIf(room -> now - room.seen > 120000L);
        Room room = rooms.computeIfAbsent(link.token(), ignored -> new Room());
        room.seen = now;

        String op = request.optString("op");
        String instance = request.optString("instance");
        // Needs no valid instance; it reaches the source queue only while a source is joined,
        // otherwise it is dropped but still reported as ok.
        if (!fromSource && "cameraDeclined".equals(op)) {
            if (!room.sourceJoin.isEmpty())
                push(room.source, ++room.sequence, "cameraDeclined", false);
            return new JSONObject().put("ok", true);
        }
        if (!valid(instance)) return fail("无效的通话窗口");

        String ownJoin = fromSource ? room.sourceJoin : room.viewerJoin;
        // Read before a join updates the fields, so peerJoin is the peer's instance at the time of
        // the call.
        String peerJoin = fromSource ? room.viewerJoin : room.sourceJoin;
        ArrayDeque<Event> ownQueue = fromSource ? room.source : room.viewer;
        ArrayDeque<Event> peerQueue = fromSource ? room.viewer : room.source;

        if (op.equals("join")) {
            // Re-joining with the same instance does nothing; a new instance clears both queues,
            // tells this side the peer's instance if one exists, and tells the peer the new
            // instance.
            if (!instance.equals(ownJoin)) {
                ownQueue.clear();
                peerQueue.clear();
                if (fromSource) room.sourceJoin = instance;
                else room.viewerJoin = instance;
                if (!peerJoin.isEmpty())
                    push(ownQueue, ++room.sequence, "join", peerJoin);
                push(peerQueue, ++room.sequence, "join", instance);
            }
        } else if (!instance.equals(ownJoin)) {
            // Every other op must come from the currently joined instance, so a replaced window
            // gets this error.
            return fail("通话窗口已关闭");
        } else if (op.equals("poll")) {
            JSONArray events = new JSONArray();
            long after = request.optLong("after");
            // The room's sequence is shared by both queues, so one queue's numbers rise with gaps;
            // e.g. a queue holding 5, 7 and 9 with after=5 returns 7 and 9.
            for (Event event : ownQueue) if (event.seq > after) events.put(event.data);
            return new JSONObject().put("ok", true).put("events", events);
        } else if (op.equals("close")) {
            if (fromSource) room.sourceJoin = "";
            else room.viewerJoin = "";
            ownQueue.clear();
            peerQueue.clear();
            push(peerQueue, ++room.sequence, "leave", instance);
            // The room is removed once neither side is joined.
            if (room.sourceJoin.isEmpty() && room.viewerJoin.isEmpty())
                rooms.remove(link.token());
        } else if (op.equals("exchange")) {
            String kind = request.optString("kind");
            // Candidates may come from either side, offers only from the source and answers only
            // from the viewer, and only while the peer is joined.
            boolean allowed = !peerJoin.isEmpty() && (kind.equals("candidate")
                    || fromSource && kind.equals("offer")
                    || !fromSource && kind.equals("answer"));
            if (!allowed) return fail("对方尚未加入");
            Object value = request.opt("value");
            if (!(value instanceof JSONObject) || value.toString().length() > 65536)
                return fail("无效的通话协商");
            push(peerQueue, ++room.sequence, kind, value);
        } else {
            return fail("无效的请求");
        }
        return new JSONObject().put("ok", true);
    }

    /**
     * Handles a viewer's HTTP request on the source side: exchange gets a source Link but
     * fromSource false, so the viewer's queues are used.
     */
    static JSONObject receive(String address, JSONObject request) throws JSONException {
        if (request == null) return fail("无效的请求");
        if ("camera".equals(request.optString("op"))) {
            // Camera toggles from the host are handled by the viewer-side tools panel.
            Link link = new Link(address, request.optLong("request"),
                    request.optString("token"), false);
            if (!RelayPeerLive.conversationCurrent(link))
                return fail("此路投屏已结束");
            return LiveToolsPanel.cameraFromHost(link, request.optBoolean("enable"));
        }
        return exchange(new Link(address, request.optLong("request"),
                request.optString("token"), true), false, request);
    }

    static JSONObject send(Link link, String joinToken, JSONObject payload)
            throws Exception {
        // Mutates the caller's payload by adding the link and instance fields.
        payload.put("request", link.request())
                .put("token", link.token())
                .put("instance", joinToken);
        // On the source side no network call is needed; the room is updated in-process.
        if (link.source()) return exchange(link, true, payload);
        if (!RelayPeerLive.conversationCurrent(link))
            return fail("此路投屏已结束");
        return RelayNetworkClient.json(link.address(), "POST", PATH, null, payload);
    }

    static boolean current(Link link) {
        return link.source()
                ? PresenterLiveCoordinator.conversationCurrent(link)
                : RelayPeerLive.conversationCurrent(link);
    }

    static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("ok", false).put("error", error);
    }

    static final record Link(String address, long request, String token, boolean source) { }

    private static final Map<String, Room> rooms = new HashMap<>();

    private static void push(ArrayDeque<Event> queue, long sequence, String kind, Object value)
            throws JSONException {
        queue.addLast(new Event(sequence, new JSONObject()
                .put("seq", sequence).put("kind", kind).put("value", value)));
        while (queue.size() > 96) queue.removeFirst();
    }

    private static final class Room {
        long sequence;
        /**
         * Refreshed on every exchange call; the 120 s purge compares against it.
         */
        long seen = SystemClock.elapsedRealtime();
        final ArrayDeque<Event> source = new ArrayDeque<>();
        final ArrayDeque<Event> viewer = new ArrayDeque<>();
        String sourceJoin = "";
        String viewerJoin = "";
    }

    private static final record Event(long seq, JSONObject data) { }

    private LiveMeeting() { }
}
