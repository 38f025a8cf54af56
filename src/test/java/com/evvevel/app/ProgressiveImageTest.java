/*
 * Encodes a seeded 640×360 noise image into 4 packets and expects BudgetExceeded naming
 * MAX_PACKET. It then encodes a blank 32×32 image and expects 4 packets within that limit.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

/** A frame whose layers need more than MAX_PACKET bytes per packet is refused as BudgetExceeded; a smaller one is sent. */
public class ProgressiveImageTest {
    @Test public void frameOverThePacketBudgetIsRefused() throws Exception {
        int[] noise = new int[640 * 360];
        Random random = new Random(3);
        // Seed 3 makes the noise identical on every run. OR-ing with 0xff000000 makes every pixel
        // fully opaque over 24 random colour bits.
        for (int i = 0; i < noise.length; i++) noise[i] = 0xff000000 | random.nextInt(0x1000000);
        try {
            ProgressiveImage.encode(noise, 640, 360, 1, 1, 0, 4, 1);
            fail("noise in 4 packets fits no budget");
        } catch (ProgressiveImage.BudgetExceeded expected) {
            assertTrue(expected.getMessage().contains("max=" + ProgressiveImage.MAX_PACKET));
        }
        ProgressiveImage.Encoded small = ProgressiveImage.encode(new int[32 * 32], 32, 32, 1, 2, 0, 4, 1);
        assertEquals(4, small.packets.length);
        assertTrue(small.packetBytes <= ProgressiveImage.MAX_PACKET);
    }
}
