/*
 * Loads a decoder test fixture from a given directory after checking its name, location and size.
 * It parses a little-endian header followed by length-prefixed access units and computes a SHA-256
 * over all bytes read. Each frame holds its access unit, a presentation timestamp and three
 * unsigned reference CRCs. The first access unit must contain an SPS with profile 66, a PPS and an
 * IDR slice, and the SPS and PPS are kept with a four-byte start code. Any violation throws
 * IOException.
 */
package com.evvevel.app;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/** Bounded OHB1 decoder fixture read from an owned directory.*/
final class DebugDecoderFixture {
    static final long MAX_FILE = 64L * 1024 * 1024;
    static final class Frame {
        final byte[] bytes; final long ptsUs; final long[] referenceCrc;
        Frame(byte[] bytes, long ptsUs, long[] referenceCrc) {
            // Only the reference array is copied, cut or zero-padded to three entries; the bytes
            // array is stored as given.
            this.bytes = bytes; this.ptsUs = ptsUs; this.referenceCrc = Arrays.copyOf(referenceCrc, 3);
        }
    }
    final int width, height, fps; final Frame[] frames; final byte[] sps, pps;
    final String sha256; final int maxAuBytes;
    private DebugDecoderFixture(int w,int h,int f,Frame[] frames,byte[] sps,byte[] pps,String sha,int max){width=w;height=h;fps=f;this.frames=frames;this.sps=sps;this.pps=pps;sha256=sha;maxAuBytes=max;}

    static DebugDecoderFixture readWithin(File dir, String name) throws Exception {
        // Basename only: one alphanumeric character, up to 95 more from [A-Za-z0-9_.-], then
        // ".ohb", so path separators never pass.
        if (name == null || !name.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.ohb"))
            throw new IOException("fixture must be a bounded .ohb basename");
        File canonicalDir = dir.getCanonicalFile();
        File file = new File(canonicalDir, name).getCanonicalFile();
        // Comparing canonical paths also rejects names that resolve elsewhere through a symbolic
        // link, and the file must sit directly inside dir.
        if (!canonicalDir.equals(file.getParentFile()))
            throw new IOException("fixture escapes owned directory");
        long size = file.length();
        if (!file.isFile() || size < 32 || size > MAX_FILE)
            throw new IOException("fixture size outside32B..64MiB");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (DataInputStream input = new DataInputStream(
                new DigestInputStream(new FileInputStream(file), digest))) {
            // The header is eight little-endian u32 words, 32 bytes in all: magic, version, then
            // six fields.
            if (u32(input) != 0x3142484f || u32(input) != 1)
                throw new IOException("OHB1/1 required");
            int width=u32(input), height=u32(input), fps=u32(input),
                reorder=u32(input), count=u32(input), planes=u32(input);
            // Width and height must be even and each 32..1920, with area at most 1920*1080;
            // reorder must be exactly 1, planes exactly 7, and the frame count 2..600.
            if (width<32||width>1920||height<32||height>1920||
                    (long)width*height>1920*1080||width%2!=0||height%2!=0||
                    fps<1||fps>60||reorder!=1||count<2||count>600||
                    planes!=7)
                throw new IOException("invalid fixture bounds or Baseline/noB/CRC declaration");
            ArrayList<Frame> out=new ArrayList<>(count);
            // cursor is the file offset just past the header; last starts at 0, so the first PTS
            // must be positive and later ones strictly increasing.
            long cursor=32, last=0; int maxAu=0;
            for (int i=0;i<count;i++){
                int auSize=u32(input);
                // Masking keeps each CRC unsigned, so the word 0xFFFFFFFF becomes 4294967295
                // rather than -1.
                long[] reference={u32(input)&0xffffffffL,u32(input)&0xffffffffL,
                        u32(input)&0xffffffffL};
                long pts=Long.reverseBytes(input.readLong());
                // Each record header is 24 bytes: the AU size, three CRC words and an 8-byte
                // little-endian PTS.
                cursor += 24;
                // The AU length is checked against the file size before allocating, so a corrupt
                // length cannot request bytes past the file end.
                if (auSize<1||auSize>4_194_304||cursor+auSize>size||pts<=last)
                    throw new IOException("invalid AU length/PTS at index"+i);
                byte[] au=new byte[auSize]; input.readFully(au); cursor+=auSize;
                maxAu=Math.max(maxAu,auSize); last=pts;
                out.add(new Frame(au,pts,reference));
            }
            // The records must end exactly at the file end, which also makes the digest cover the
            // whole file.
            if (cursor!=size||input.read()!=-1)
                throw new IOException("trailing fixture bytes");
            byte[] sps=findNal(out.get(0).bytes,7), pps=findNal(out.get(0).bytes,8);
            // Because findNal prepends a four-byte start code, sps[5] is the byte after the NAL
            // header, which is the H.264 profile_idc.
            if (sps==null||sps.length<6||(sps[5]&0xff)!=66||pps==null||
                    findNal(out.get(0).bytes,5)==null)
                throw new IOException("first AU must include Baseline SPS/PPS/IDR");
            StringBuilder hex=new StringBuilder();
            for(byte b:digest.digest())hex.append(String.format(Locale.US,"%02x",b&255));
            return new DebugDecoderFixture(width,height,fps,out.toArray(new Frame[0]),
                    sps,pps,hex.toString(),maxAu);
        }
    }
    /**
     * readInt reads big-endian; reversing the bytes gives little-endian, so bytes 01 00 00 00 read
     * as 1.
     */
    private static int u32(DataInputStream input) throws IOException{return Integer.reverseBytes(input.readInt());}
    /**
     * Gives the length of an Annex B start code at i: 3 for 00 00 01, 4 for 00 00 00 01, else 0.
     */
    private static int prefix(byte[] b,int i){if(i+3<=b.length&&b[i]==0&&b[i+1]==0&&b[i+2]==1)return 3;
        if(i+4<=b.length&&b[i]==0&&b[i+1]==0&&b[i+2]==0&&b[i+3]==1)return 4;return 0;}
    /**
     * Each NAL runs from its start code to the next start code or the end; the first whose header
     * low five bits equal type is returned as 00 00 00 01 plus header and payload, or null if none
     * matches. For example, 00 00 00 01 67 42 gives type 7 with sps[5] 0x42 = 66. A non-matching
     * NAL is skipped by setting i to end-1.
     */
    private static byte[] findNal(byte[] au,int type){for(int i=0;i<au.length;i++){int p=prefix(au,i);if(p==0||i+p>=au.length)continue;int end=i+p+1;while(end<au.length&&prefix(au,end)==0)end++;
        if((au[i+p]&31)==type){byte[] nal=new byte[end-i-p+4]; nal[3]=1; System.arraycopy(au,i+p,nal,4,nal.length-4);return nal;}i=end-1;}return null;}
}
