/*
 * Checks that DiscoveryWire.decode reads back every field that encode writes and that it throws
 * IOException for damaged packets. The round trip places the packet inside a larger array, showing
 * that decode honours its offset and length instead of the array bounds. identity accepts NODE but
 * not its upper-case form nor the 64-character invitation.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The binary beacon RelayBeacon sends and reads: one exact record, anything garbled refused. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryWireTest {
    private static final String NODE = "0123456789abcdef0123456789abcdef";
    private static final String BOOT = "fedcba9876543210fedcba9876543210";
    /**
     * 64 characters: NODE followed by BOOT.
     */
    private static final String INVITATION = NODE + BOOT;

    /**
     * Every field is set, so a field lost or swapped in the round trip fails an assertion.
     */
    private static DiscoveryWire.Record record(String invitation) {
        return new DiscoveryWire.Record(NODE, BOOT, "Muplex-7KQ", 41L, 123_456_789L, 5_000L, 48810,
                1920, 1080, 1, 3, 65535, true, false, invitation, 9L,
                RelayCalibration.IDLE_WIRED, true, 2);
    }

    @Test public void recordRoundTripsWithTheMagicRelayBeaconTests() throws Exception {
        byte[] packet = DiscoveryWire.encode(record(INVITATION));
        // ByteBuffer reads big-endian, so the first four bytes must form this fixed magic value.
        assertEquals(1179075121, ByteBuffer.wrap(packet).getInt());
        // Three bytes before the packet and four after make the seven extra bytes.
        byte[] framed = new byte[packet.length + 7];
        System.arraycopy(packet, 0, framed, 3, packet.length);
        DiscoveryWire.Record back = DiscoveryWire.decode(framed, 3, packet.length);
        assertEquals(NODE, back.node); assertEquals(BOOT, back.boot);
        assertEquals("Muplex-7KQ", back.name); assertEquals(41L, back.sequence);
        assertEquals(123_456_789L, back.observedMs); assertEquals(5_000L, back.intervalMs);
        assertEquals(48810, back.port); assertEquals(1920, back.width);
        assertEquals(1080, back.height); assertEquals(1, back.rotation);
        assertEquals(3, back.receivers); assertEquals(65535, back.limit);
        assertTrue(back.request); assertFalse(back.sending); assertTrue(back.wallBusy);
        assertEquals(INVITATION, back.invitation); assertEquals(9L, back.bootGeneration);
        assertEquals(RelayCalibration.IDLE_WIRED, back.calibrationPosture);
        assertEquals(2, back.screenRequestState);
        // A null invitation comes back as null, not as an empty string.
        assertNull(DiscoveryWire.decode(DiscoveryWire.encode(record(null)), 0,
                DiscoveryWire.encode(record(null)).length).invitation);
    }

    @Test public void garbledBeaconsThrowSoRelayBeaconDropsThem() throws Exception {
        byte[] packet = DiscoveryWire.encode(record(INVITATION));
        // Each truncation, from zero bytes up to one short of the full length, must be refused.
        for (int length = 0; length < packet.length; length++) assertRefused(packet, length);
        // One trailing byte too many is refused as well, so only the exact length decodes.
        assertRefused(Arrays.copyOf(packet, packet.length + 1), packet.length + 1);
        byte[] flags = packet.clone();
        // Setting another bit in the byte at index 4, which the test names flags, must be refused.
        flags[4] |= 0x40;
        assertRefused(flags, flags.length);
        byte[] magic = packet.clone();
        // Changing the fourth magic byte must be refused.
        magic[3] = '2';
        assertRefused(magic, magic.length);
        // An empty install id (no context yet) cannot be sent at all.
        try {
            // encode itself rejects an empty node id with IOException.
            DiscoveryWire.encode(new DiscoveryWire.Record("", BOOT, "x", 1, 1, 1, 48810, 0, 0, 0,
                    0, 0, false, false, null, 0, 0, false, 0));
            fail("invalid node id encoded");
        } catch (IOException expected) {
        }
        assertTrue(DiscoveryWire.identity(NODE));
        assertFalse(DiscoveryWire.identity(NODE.toUpperCase()));
        assertFalse(DiscoveryWire.identity(INVITATION));
    }

    private static void assertRefused(byte[] packet, int length) {
        try {
            DiscoveryWire.decode(packet, 0, length);
            fail("decoded a garbled beacon of " + length + " bytes");
        } catch (IOException expected) {
        }
    }
}
