/*
 * Turns H.264 buffers into Annex B form, where each NAL unit is preceded by 00 00 00 01. Input may
 * already be Annex B, an avcC configuration record, length-prefixed NAL units or a single bare
 * NAL. The instance remembers what configuration it saw: an avcC record sets the length-field size
 * and forces later frames to be parsed as length-prefixed, while an Annex B configuration allows
 * frames that would also parse as length-prefixed. The order of calls matters, so feed the
 * configuration buffer before frames. nalTypes separately lists the NAL types in an Annex B
 * buffer.
 */
package com.evvevel.app;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DebugAvcAnnexB {
    /**
     * Defaults to 4-byte lengths until an avcC record supplies its own size of 1 to 4.
     */
    private int lengthBytes=4;
    private boolean annexFraming,avccFraming;

    byte[] convert(byte[] buffer, boolean configuration) {
        // Accepts 1 byte up to 4 MiB. An empty buffer is rejected before any indexing.
        if (buffer.length==0 || buffer.length>4_194_304)
            throw new IllegalArgumentException("invalid AVC buffer size");
        if (!configuration && avccFraming) {
            byte[] converted=lengthPrefixed(buffer);
            if (converted==null) throw new IllegalArgumentException(
                "invalid avcC length-prefixed access unit");
            return converted;
        }
        int startSize=findStart(buffer,0);
        // Example: 00 00 00 00 01 … has its start code found at index 1. The only byte before it
        // is zero, so it counts as Annex B. A start code after non-zero bytes falls through to the
        // other parsers.
        if (startSize>=0 && startSize<=3) {
            boolean zeros=true;
            for (int i=0;i<startSize;i++) zeros&=buffer[i]==0;
            if (zeros) {
                // A start code such as 00 00 00 01 can also read as a 4-byte length of 1. Without
                // an Annex B configuration seen first, a buffer that parses both ways is refused
                // instead of guessed.
                if (!configuration && !annexFraming &&
                    lengthPrefixed(buffer)!=null)
                    throw new IllegalArgumentException(
                        "ambiguous AVC framing without configuration");
                if (configuration) annexFraming=true;
                return Arrays.copyOf(buffer,buffer.length);
            }
        }
        if (configuration && buffer.length>=7 && buffer[0]==1)
            return configurationRecord(buffer);
        byte[] converted=lengthPrefixed(buffer);
        if (converted!=null) return converted;
        // Last resort: a single NAL whose header has the top bit clear and a type from 1 to 23 is
        // wrapped in a start code.
        if ((buffer[0]&0x80)!=0 || (buffer[0]&31)<1 || (buffer[0]&31)>23)
            throw new IllegalArgumentException("AVC buffer is neither Annex B nor valid length-prefixed NALs");
        ByteArrayOutputStream raw=new ByteArrayOutputStream(buffer.length+4);
        appendNal(raw,buffer,0,buffer.length);
        return raw.toByteArray();
    }

    /**
     * Returns null unless the length-prefixed NALs use up the whole buffer exactly. Example with
     * 4-byte lengths: 00 00 00 02 41 9A becomes 00 00 00 01 41 9A.
     */
    private byte[] lengthPrefixed(byte[] buffer) {
        ByteArrayOutputStream output=new ByteArrayOutputStream(
            buffer.length+32);
        int position=0; boolean exact=false;
        while (true) {
            if (position==buffer.length) { exact=true; break; }
            if (buffer.length-position<lengthBytes) break;
            long length=0;
            for (int i=0;i<lengthBytes;i++)
                length=(length<<8)|(buffer[position++]&0xff);
            // The length check runs first, so buffer[position] is only read when at least one
            // payload byte remains.
            if (length<=0 || length>buffer.length-position ||
                (buffer[position]&0x80)!=0 ||
                (buffer[position]&31)==0) break;
            appendNal(output,buffer,position,(int)length);
            position+=(int)length;
        }
        return exact?output.toByteArray():null;
    }

    /**
     * Reads the length-field size from the low 2 bits of byte 4 and the SPS count from the low 5
     * bits of byte 5, followed by SPS entries, a PPS count byte and PPS entries. State is updated
     * only after the whole record parses, so a bad record leaves earlier framing in place.
     */
    private byte[] configurationRecord(byte[] buffer) {
        int parsedNalLength=(buffer[4]&3)+1;
        ByteArrayOutputStream output=new ByteArrayOutputStream(
            buffer.length+16);
        int position=5;
        int spsCount=buffer[position++]&31;
        if (spsCount==0) throw new IllegalArgumentException("avcC has no SPS");
        for (int i=0;i<spsCount;i++) position=appendSized(output,buffer,position);
        if (position>=buffer.length) throw new IllegalArgumentException(
            "avcC has no PPS count");
        int ppsCount=buffer[position++]&0xff;
        if (ppsCount==0) throw new IllegalArgumentException("avcC has no PPS");
        for (int i=0;i<ppsCount;i++) position=appendSized(output,buffer,position);
        lengthBytes=parsedNalLength; avccFraming=true;
        return output.toByteArray();
    }

    /**
     * Reads a 2-byte big-endian length, copies that many bytes as one NAL and returns the position
     * just past it. A zero length or an overrun throws.
     */
    private static int appendSized(
        ByteArrayOutputStream output,
        byte[] buffer,
        int position
    ) {
        if (position+2>buffer.length)
            throw new IllegalArgumentException("truncated avcC NAL length");
        int length=((buffer[position]&0xff)<<8)|(buffer[position+1]&0xff);
        position+=2;
        if (length==0 || length>buffer.length-position)
            throw new IllegalArgumentException("truncated avcC NAL");
        appendNal(output,buffer,position,length);
        return position+length;
    }

    private static void appendNal(
        ByteArrayOutputStream output,
        byte[] buffer,
        int offset,
        int length
    ) {
        output.write(0); output.write(0); output.write(0); output.write(1);
        output.write(buffer,offset,length);
    }

    static int[] nalTypes(byte[] buffer) {
        List<Integer> values=new ArrayList<>();
        int position=findStart(buffer,0);
        while (position>=0) {
            // When byte two of the match is 1, the start code is three bytes long; otherwise it is
            // four. The NAL type is the low 5 bits of the first byte after it.
            int offset=position+(buffer[position+2]==1 ? 3 : 4);
            if (offset>=buffer.length) throw new IllegalArgumentException("empty Annex B NAL");
            values.add(buffer[offset]&31);
            position=findStart(buffer,offset+1);
        }
        if (values.isEmpty()) throw new IllegalArgumentException("missing Annex B start code");
        int[] result=new int[values.size()];
        for (int i=0;i<result.length;i++) result[i]=values.get(i);
        return result;
    }

    /**
     * Returns the index of the first zero of either a 00 00 01 or a 00 00 00 01 start code, or -1
     * if there is none.
     */
    private static int findStart(byte[] buffer, int offset) {
        for (int i=offset;i+2<buffer.length;i++) {
            if (buffer[i]!=0 || buffer[i+1]!=0) continue;
            if (buffer[i+2]==1) return i;
            if (i+3<buffer.length && buffer[i+2]==0 && buffer[i+3]==1) return i;
        }
        return -1;
    }
}
