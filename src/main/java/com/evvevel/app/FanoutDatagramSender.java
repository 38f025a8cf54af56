/*
 * Sends one payload to a fixed address by wrapping it in a DatagramPacket and passing it to the
 * caller's Sender, with optional timing around that call. With reuse on, each thread keeps one
 * Slot whose packet is rebound to each payload and pointed back at an empty buffer afterwards. A
 * nested send on the same thread while the slot is busy builds a fresh packet instead. Clock
 * readings go through wallNs and cpuNs, and Timing receives them along with completion, allocation
 * and reuse flags.
 */
package com.evvevel.app;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;

/**
 * Sends one payload to a fixed destination through a caller-supplied Sender. It never owns,
 * binds or closes a socket.
 */
final class FanoutDatagramSender {
    /**
     * Does the real send; if it throws an IOException, timing is still reported and the slot
     * released before the exception propagates.
     */
    interface Sender { void send(DatagramPacket packet) throws IOException; }
    interface Clock { long cpuNs(); long wallNs(); }

    interface Timing {
        /**
         * Any of the four readings may be -1; allocated means a new DatagramPacket was built
         * during this send, pooled means the thread's existing packet was reused, and completed is
         * false when Sender threw.
         */
        void platformCall(long beforeWallNs, long afterWallNs, long beforeCpuNs,
                          long afterCpuNs, boolean completed, boolean allocated,
                          boolean pooled);
    }

    private static final byte[] EMPTY = new byte[0];

    /**
     * busy stays true from binding a payload until send's finally block, which is how a nested
     * send on the same thread is detected.
     */
    private static final class Slot {
        DatagramPacket packet;
        boolean busy;
    }

    private final InetSocketAddress destination;
    private final Sender sender;
    private final Clock clock;
    private final ThreadLocal<Slot> slots;

    FanoutDatagramSender(InetSocketAddress fixedDestination, boolean reuseSender,
                         Sender deliver, Clock timing) {
        if (fixedDestination == null || deliver == null || timing == null) {
            throw new IllegalArgumentException("sender");
        }
        destination = fixedDestination;
        sender = deliver;
        clock = timing;
        slots = reuseSender ? new ThreadLocal<>() : null;
    }

    private long wallNs() {
        long value;
        // A clock that throws one of these yields -1 rather than failing the send, and a negative
        // reading such as -5 is folded into the same -1.
        try { value = clock.wallNs(); } catch (RuntimeException | LinkageError | OutOfMemoryError | AssertionError ignored) { return -1L; }
        if (value < 0L) return -1L;
        return value;
    }

    private long cpuNs() {
        long value;
        try { value = clock.cpuNs(); } catch (RuntimeException | LinkageError | OutOfMemoryError | AssertionError ignored) { return -1L; }
        if (value < 0L) return -1L;
        return value;
    }

    void send(byte[] payload, Timing timing) throws IOException {
        if (payload == null) throw new IllegalArgumentException("payload");
        DatagramPacket packet;
        Slot slot = null;
        boolean slotOwner = false;
        boolean allocated = false;
        boolean pooled = false;
        if (slots == null) {
            packet = new DatagramPacket(payload, payload.length, destination);
            allocated = true;
        } else {
            slot = slots.get();
            if (slot == null) {
                // Bound the ThreadLocal table to sender threads, not frames.
                slot = new Slot();
                slots.set(slot);
            }
            if (!slot.busy) {
                if (slot.packet == null) {
                    // The first pooled send on a thread builds the packet around EMPTY and reports
                    // allocated; later sends on that thread report pooled instead.
                    slot.packet = new DatagramPacket(EMPTY, 0, destination);
                    allocated = true;
                } else {
                    pooled = true;
                }
                slot.busy = true;
                slotOwner = true;
                packet = slot.packet;
                boolean bound = false;
                // If binding throws, the packet is cleared and the slot released so this thread's
                // next send can still use it, and Sender is never called.
                try {
                    packet.setData(payload, 0, payload.length);
                    packet.setSocketAddress(destination);
                    bound = true;
                } finally {
                    if (!bound) {
                        try { packet.setData(EMPTY, 0, 0); } finally { slot.busy = false; }
                    }
                }
            } else {
                // Never mutate slot.packet while this thread is already inside send().
                packet = new DatagramPacket(payload, payload.length, destination);
                allocated = true;
            }
        }
        try {
            if (timing == null) {
                sender.send(packet);
            } else {
                // CPU is read outermost and wall innermost, so the wall interval lies inside the
                // CPU interval.
                long cpuBefore = cpuNs();
                long wallBefore = wallNs();
                boolean sent = false;
                try {
                    sender.send(packet);
                    sent = true;
                } finally {
                    long wallAfter = wallNs();
                    long cpuAfter = cpuNs();
                    try {
                        timing.platformCall(wallBefore, wallAfter, cpuBefore, cpuAfter,
                            sent, allocated, pooled);
                    } catch (RuntimeException | LinkageError | OutOfMemoryError | AssertionError ignored) {
                        // Measurement cannot change packet-call exception semantics.
                    }
                }
            }
        } finally {
            // Clears whichever packet was used, a fallback one included; only the call that
            // claimed the slot releases busy, so a nested send cannot free its outer caller's
            // slot.
            if (slots != null) {
                try { packet.setData(EMPTY, 0, 0); } finally {
                    if (slotOwner) slot.busy = false;
                }
            }
        }
    }
}
