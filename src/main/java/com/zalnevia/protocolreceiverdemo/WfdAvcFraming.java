/*
 * Scans whole 188-byte MPEG-TS packets, counts PES headers whose stream id is a video stream, and
 * adopts the PID of the latest such header as the video PID. On that PID it compares each 4-bit
 * continuity counter with the previous one to count gaps. For the packets of the first four PES
 * starts after a PID is adopted, it walks payload bytes for start codes and reads the following
 * NAL type. All state persists between calls, so zero runs and a pending NAL header carry across
 * packet and batch boundaries.
 */
package com.zalnevia.protocolreceiverdemo;

/**
 * Counts video PES starts in MPEG-TS packet batches, tracks continuity gaps on the video PID
 * and detects whether the AVC stream carries access unit delimiters.
 */
final class WfdAvcFraming {
    /**
     * Null until decided; TRUE once a NAL of type 9 is seen, FALSE when a slice NAL (types 1–5)
     * comes first, and FALSE can still turn TRUE later.
     */
    volatile Boolean hasAud;
    /**
     * Running total that is not reset when the video PID changes.
     */
    volatile long videoGaps;
    private int videoPid = -1;
    private int continuity = -1;
    /**
     * Capped at 5; scanning runs only while it is 4 or less.
     */
    private int inspectedStarts;
    private boolean nextIsNalHeader;
    /**
     * Count of consecutive zero bytes, saturating at 2.
     */
    private int zeros;

    /**
     * Assumes offset to end spans whole packets; returns the number of video PES starts found in
     * this batch.
     */
    int inspect(byte[] bytes, int offset, int end) {
        int starts = 0;
        for (; offset < end; offset += 188) {
            // Packets whose adaptation field control has no payload bit carry nothing to inspect.
            if ((bytes[offset + 3] & 0x10) == 0) {
                continue;
            }
            int payload = offset + 4;
            if ((bytes[offset + 3] & 0x20) != 0) {
                // The first adaptation byte is its length, so payload starts one byte past that
                // length.
                payload += 1 + (bytes[payload] & 0xff);
            }
            int pid = (bytes[offset + 1] & 0x1f) << 8 | bytes[offset + 2] & 0xff;
            int sectionStart;
            if ((bytes[offset + 1] & 0x40) != 0) {
                sectionStart = payload;
                // The fixed 9-byte PES header must fit in this packet, else the start is ignored.
                if (sectionStart + 9 > offset + 188) {
                    continue;
                }
                if (bytes[sectionStart] != 0 || bytes[sectionStart + 1] != 0 ||
                        bytes[sectionStart + 2] != 1 || (bytes[sectionStart + 3] & 0xf0) != 0xe0) {
                    continue;
                }
                starts++;
                // A start on a new PID restarts the NAL scan and continuity tracking for that PID.
                if (pid != videoPid) {
                    videoPid = pid;
                    inspectedStarts = 0;
                    continuity = -1;
                    hasAud = null;
                    nextIsNalHeader = false;
                    zeros = 0;
                }
                if (inspectedStarts < 5) {
                    inspectedStarts++;
                }
                // Skips the PES header; with a header data length of 5 the elementary stream
                // begins 14 bytes after the start code.
                payload = sectionStart + 9 + (bytes[sectionStart + 8] & 0xff);
            }
            if (pid == videoPid) {
                // Example: 15 then 0 or 15 then 15 is accepted, but 15 then 2 adds one gap unless
                // the adaptation field sets its discontinuity bit.
                int count = bytes[offset + 3] & 0x0f;
                // Flagged discontinuities and repeated counters are not gaps.
                if (((bytes[offset + 3] & 0x20) == 0 || bytes[offset + 4] == 0 ||
                        (bytes[offset + 5] & 0x80) == 0) && continuity >= 0 && count != continuity &&
                        count != ((continuity + 1) & 0x0f)) {
                    videoGaps++;
                }
                // Stored on every video packet, so one gap is counted once, not on each later
                // packet.
                continuity = count;
            }
            if (pid != videoPid || inspectedStarts > 4 || Boolean.TRUE.equals(hasAud)) {
                continue;
            }
            // Reuses sectionStart as the byte index over the rest of the packet.
            for (sectionStart = payload; sectionStart < offset + 188; sectionStart++) {
                int unsigned = bytes[sectionStart] & 0xff;
                if (nextIsNalHeader) {
                    nextIsNalHeader = false;
                    int nal = bytes[sectionStart] & 0x1f;
                    if (nal == 9) {
                        hasAud = Boolean.TRUE;
                        break;
                    }
                    if (nal >= 1 && nal <= 5) {
                        hasAud = Boolean.FALSE;
                    }
                }
                // Two saturated zeros before a 1 match both 00 00 01 and 00 00 00 01 start codes.
                if (unsigned == 1 && zeros >= 2) {
                    nextIsNalHeader = true;
                }
                zeros = unsigned == 0 ? Math.min(2, zeros + 1) : 0;
            }
        }
        return starts;
    }
}
