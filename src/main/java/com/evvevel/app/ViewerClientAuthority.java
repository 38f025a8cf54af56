/*
 * Captures the viewer's connection health, session id, owner and Wi-Fi network at construction and
 * compares them with the viewer's live fields on each call. current() needs the route to be
 * current, the viewer active and not intentionally stopped, and the same health, open socket,
 * session id and owner by identity. routeCurrent() also needs the viewer's network for that socket
 * to equal the captured Wi-Fi network.
 */
package com.evvevel.app;

import android.net.Network;

/** Stays current only while the viewer session, socket, owner and Wi-Fi route that created it are current. */
class ViewerClientAuthority implements LocalVideoFileReceiver.Authority {
    final ViewerClient viewer; final DebugLocalVideoRoute route;
    final ViewerClient.ConnectionHealth health; final long session; final Object owner; final Network wifi;
    ViewerClientAuthority(ViewerClient viewer, DebugLocalVideoRoute route, ViewerClient.ConnectionHealth health,
            long session, Object owner, Network wifi) {
        this.viewer = viewer; this.route = route; this.health = health; this.session = session; this.owner = owner; this.wifi = wifi;
    }
    @Override
    public boolean current() {
        return route.current() && viewer.active && !viewer.intentionalStop && viewer.connectionHealth == health
            && viewer.socket == health.socket && !health.socket.isClosed() && health.sessionId == session
            && health.debugLocalVideoOwner == owner;
    }
    @Override
    public boolean routeCurrent() { return current() && wifi.equals(viewer.controlMediaNetwork(health.socket)); }
}
