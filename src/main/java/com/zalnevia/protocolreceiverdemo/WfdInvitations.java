/*
 * Acts as the Wi-Fi P2P external approver for every peer and answers each incoming connection
 * request itself. listen registers it, and onDetached can register it again, so approval keeps
 * working while the supplied active flag stays true. A request goes from onConnectionRequested,
 * which may look the peer up through requestPeers, into decide. decide checks the peer's Wi-Fi
 * Display info and may set the group owner intent from WfdOwnerPreference before answer sends the
 * result. Every outcome is also reported as a short text line through the report consumer.
 */
package com.zalnevia.protocolreceiverdemo;

import android.net.MacAddress;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class WfdInvitations implements WifiP2pManager.ExternalApproverRequestListener {
    private final WifiP2pManager manager;
    private final WifiP2pManager.Channel channel;
    private final Handler handler;
    /**
     * Checked before registering and before each acceptance, so clearing it stops new approvals
     * and ends the retry loop.
     */
    private final BooleanSupplier active;
    private final BooleanSupplier ownsGroup;
    private final WfdOwnerPreference preference;
    /**
     * Receives the peer address when intent 15 was applied, or null when a lower intent was
     * applied.
     */
    private final Consumer<String> negotiatingOwner;
    private final Consumer<String> report;

    WfdInvitations(
            WifiP2pManager manager,
            WifiP2pManager.Channel channel,
            Handler handler,
            BooleanSupplier active,
            BooleanSupplier ownsGroup,
            WfdOwnerPreference preference,
            Consumer<String> negotiatingOwner,
            Consumer<String> report) {
        this.manager = manager;
        this.channel = channel;
        this.handler = handler;
        this.active = active;
        this.ownsGroup = ownsGroup;
        this.preference = preference;
        this.negotiatingOwner = negotiatingOwner;
        this.report = report;
    }

    void listen() {
        // Registering while inactive is skipped, which also ends the re-registration scheduled by
        // onDetached.
        if (!active.getAsBoolean()) return;
        try {
            // The broadcast address registers one approver for requests from any peer rather than
            // from one device.
            manager.addExternalApprover(channel, MacAddress.BROADCAST_ADDRESS, this);
        } catch (RuntimeException | LinkageError error) {
            report.accept("WFD_INVITATIONS unavailable " + error.getClass().getSimpleName());
        }
    }

    @Override
    public void onAttached(MacAddress deviceAddress) {
        report.accept("WFD_INVITATIONS ready");
    }

    @Override
    public void onDetached(MacAddress deviceAddress, int reason) {
        // Reason 0 re-registers on the next handler turn, although listen then returns early if
        // inactive. Reason 1 reports and retries after five seconds, but only while active. Any
        // other reason leaves the approver detached.
        if (reason == 0) {
            handler.post(this::listen);
        } else if (reason == 1 && active.getAsBoolean()) {
            report.accept("WFD_INVITATIONS registration failed");
            handler.postDelayed(this::listen, 5_000L);
        }
    }

    @Override
    public void onConnectionRequested(int requestType, WifiP2pConfig config, WifiP2pDevice device) {
        // The address comes from the config, not from device, because device may be null here.
        MacAddress peer = MacAddress.fromString(config.deviceAddress);
        // A join request is accepted at once, without WFD checks, when this device is active and
        // already owns the group.
        if (requestType == 2
                && active.getAsBoolean()
                && ownsGroup.getAsBoolean()) {
            report.accept("WFD_OWNER_JOIN");
            answer(peer, 0);
            return;
        }
        // When the callback already carries WFD info, the decision is made immediately. Otherwise
        // the peer list is fetched and matched by MAC address, ignoring case, and a peer that is
        // not found reaches decide as null.
        if (device != null && device.getWfdInfo() != null) {
            decide(peer, requestType, config, device);
            return;
        }
        try {
            manager.requestPeers(channel, peers -> {
                WifiP2pDevice selected = null;
                for (WifiP2pDevice candidate : peers.getDeviceList()) {
                    if (config.deviceAddress.equalsIgnoreCase(candidate.deviceAddress)) {
                        selected = candidate;
                        break;
                    }
                }
                decide(peer, requestType, config, selected);
            });
        } catch (RuntimeException error) {
            decide(peer, requestType, config, null);
        }
    }

    private void decide(MacAddress peer, int requestType, WifiP2pConfig config, WifiP2pDevice device) {
        WifiP2pWfdInfo info = device == null ? null : device.getWfdInfo();
        // Only an enabled WFD peer whose device type is 0 or 3 passes. Any other peer, or an
        // inactive receiver, gets result 2.
        boolean validPeer = info != null
                && info.isEnabled()
                && (info.getDeviceType() == 0
                || info.getDeviceType() == 3);
        if (!validPeer || !active.getAsBoolean()) {
            answer(peer, 2);
            return;
        }
        // The owner intent is set only for request type 0 when no group is owned yet. Other cases
        // fall through and are accepted unchanged.
        if (requestType == 0
                && !ownsGroup.getAsBoolean()) {
            // Example: a peer flagged in WfdOwnerPreference gets intent 14, and any other peer
            // gets 15.
            config.groupOwnerIntent = preference.intentFor(config.deviceAddress);
            try {
                // setOngoingPeerConfig is called by reflection. If the lookup or the call throws,
                // the catch reports it and the request is still accepted below without the custom
                // intent.
                Method method = WifiP2pManager.class.getMethod(
                        "setOngoingPeerConfig",
                        WifiP2pManager.Channel.class,
                        WifiP2pConfig.class,
                        WifiP2pManager.ActionListener.class);
                method.invoke(manager, channel, config, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        // A config that succeeds after the receiver went inactive is neither
                        // reported nor answered.
                        if (!active.getAsBoolean()) return;
                        // Only intent 15 records the peer as the negotiating owner; intent 14
                        // passes null.
                        negotiatingOwner.accept(config.groupOwnerIntent == 15 ? config.deviceAddress : null);
                        report.accept("WFD_OWNER_INTENT " + config.groupOwnerIntent);
                        answer(peer, 0);
                    }

                    @Override
                    public void onFailure(int reason) {
                        report.accept("WFD_OWNER_CONFIG unavailable=" + reason);
                        // A rejected config is still followed by acceptance, so the peer's request
                        // gets an answer.
                        answer(peer, 0);
                    }
                });
                // Returning here leaves the answer to the listener callbacks, so it is sent
                // exactly once.
                return;
            } catch (ReflectiveOperationException | RuntimeException error) {
                report.accept("WFD_OWNER_CONFIG unavailable " + error.getClass().getSimpleName());
            }
        }
        report.accept("WFD_OWNER_REQUEST type=" + requestType);
        answer(peer, 0);
    }

    @Override
    public void onPinGenerated(MacAddress peer, String pin) {
        // The generated PIN is not used; the peer's request is answered with result 3.
        answer(peer, 3);
    }

    /**
     * Sends the result for one peer. Success or failure arrives asynchronously and is only
     * reported, never retried.
     */
    private void answer(MacAddress peer, int result) {
        try {
            manager.setConnectionRequestResult(channel, peer, result, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    report.accept("WFD_INVITATION result=" + result);
                }

                @Override
                public void onFailure(int reason) {
                    report.accept("WFD_INVITATION failed=" + reason);
                }
            });
        } catch (RuntimeException error) {
            report.accept("WFD_INVITATION unavailable " + error.getClass().getSimpleName());
        }
    }
}
