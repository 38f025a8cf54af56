/*
 * Reads a UMR1/1 replay fixture by name from a directory, checks every header field, the CONFIG
 * blob and each access unit, and computes a SHA-256 of the whole file as it reads. readWithin does
 * all the parsing: it resolves the path, checks the size, then reads the little-endian header,
 * CONFIG and a run of 16-byte frame headers, each followed by its AU bytes. For the two 4K shapes,
 * CONFIG must be JSON that matches an AVC target. Any SPS or PPS inside a frame must then equal
 * one from CONFIG, with NALs split by annexB and addNal. auBytes and keyFlags give per-frame views
 * in file order.
 */
package com.evvevel.app;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

/**
 * UMR1/1 parser: the configuration is read before any access unit is allocated,
 * and every metadata value is bounded.
 */
final class DebugMediaReplayFixture {
    /**
     * Upper bound on file length (64 MiB), checked before any byte is read.
     */
    static final long MAX_FILE = 64L * 1024 * 1024;
    /**
     * Non-null only for 3840x2160 or 2160x3840 fixtures.
     */
    final AvcStreamInfo verifiedFourK;
    final int width;
    final int height;
    final byte[] config;
    final Frame[] frames;
    final String sha256;

    /**
     * key is true only when SenderLatencyPolicy classifies data as an independent frame; sha256 is
     * lowercase hex of data.
     */
    static final class Frame { final byte[] data; final long offsetUs; final boolean key; final String sha256;
        Frame(byte[] d,long o,boolean k,String h){data=d;offsetUs=o;key=k;sha256=h;}}

    private DebugMediaReplayFixture(int w,int h,byte[] c,Frame[] f,String s,AvcStreamInfo a){width=w;height=h;config=c;frames=f;sha256=s;verifiedFourK=a;}

    static DebugMediaReplayFixture readWithin(File dir, String name) throws Exception {
        if(name==null || !name.matches("[A-Za-z0-9][A-Za-z0-9_.-]{0,95}\\.umr"))throw new IOException("fixture must be a bounded .umr basename");
        File parent=dir.getCanonicalFile(),file=new File(parent,name).getCanonicalFile();
        // Comparing canonical paths rejects a name that resolves outside dir, such as through a
        // symlink.
        if(!parent.equals(file.getParentFile()))throw new IOException("fixture escapes owned directory");
        // 32 is the fixed header: eight 32-bit words.
        long size=file.length();if(!file.isFile()||size<32||size>MAX_FILE)throw new IOException("fixture size outside bounds");
        MessageDigest digest=MessageDigest.getInstance("SHA-256");
        try(DataInputStream in=new DataInputStream(new DigestInputStream(new FileInputStream(file),digest))){
            // Header words are little-endian, so u32 byte-swaps DataInputStream's big-endian
            // readInt; the version word must be 1.
            if(u32(in)!=0x31524D55||u32(in)!=1)throw new IOException("UMR1/1 required");
            int w=u32(in),h=u32(in),frames=u32(in),cfg=u32(in);
            // Non-4K sizes must fit 1920 on each side and 1920x1080 in area, so 1080x1920 passes
            // but 1920x1200 (2,304,000 pixels) fails.
            boolean fourK=(w==3840&&h==2160)||(w==2160&&h==3840),hd=w<=1920&&h<=1920&&(long)w*h<=1920L*1080L;
            if(u32(in)!=0||u32(in)!=0||w<32||h<32||!(hd||fourK)||(w&1)!=0||(h&1)!=0||
               frames<2||frames>4096||cfg<2||cfg>65536||32L+cfg+frames*16L>size)throw new IOException("invalid replay bounds");
            byte[] config=new byte[cfg];in.readFully(config);AvcStreamInfo av=fourK?verifiedFourK(w,h,config):null;
            ArrayList<byte[]> inbandCodec = av==null?null:annexB(av.csdAnnexB());
            Frame[] out=new Frame[frames];long consumed=32L+cfg,previous=-1;
            // Each frame header holds an 8-byte offset, a length and a key flag, all
            // little-endian.
            for(int i=0;i<frames;i++){long off=Long.reverseBytes(in.readLong());int len=u32(in),key=u32(in);consumed+=16;
                // Offsets start at 0 and strictly increase; an AU is at most 4<<20 = 4,194,304
                // bytes and must fit in the bytes left, so allocation stays bounded.
                if(off<0||off>240_000_000L||off<=previous||(i==0&&off!=0)||len<1||len>4<<20||consumed+len>size||(key!=0&&key!=1))throw new IOException("invalid replay AU at index "+i);
                byte[] au=new byte[len];in.readFully(au);consumed+=len;
                // The declared flag must match the parsed frame type, and frame 0 must be a key
                // frame.
                boolean flag=key==1;if(flag!=SenderLatencyPolicy.independentAvcFrame(true,au)||i==0&&!flag)
                    throw new IOException("replay key flag must describe actual IDR at index "+i);
                // NAL types 7 and 8 are parameter sets; each must be byte-identical to one from
                // CONFIG.
                if(av!=null)for(byte[] nal:annexB(au))if((nal[0]&0x1f)==7||(nal[0]&0x1f)==8){boolean ok=false;for(byte[] c:inbandCodec)ok|=Arrays.equals(c,nal);
                    if(!ok)throw new IOException("in-band replay parameter set differs from CONFIG at index "+i);}
                out[i]=new Frame(au,off,flag,hash(au));previous=off;}
            // Requiring consumed==size and EOF means the digest covers exactly the whole file.
            if(consumed!=size||in.read()!=-1)throw new IOException("trailing replay bytes");return new DebugMediaReplayFixture(w,h,config,out,hex(digest.digest()),av);}}

    /**
     * Tier must be "main", the JSON size must equal the header, the SPS must match one of six
     * targets, and nalLengthSize must be 0 (Annex B); other exceptions are wrapped as IOException.
     */
    private static AvcStreamInfo verifiedFourK(int w,int h,byte[] config)throws IOException{
        try{JSONObject j=new JSONObject(new String(config,StandardCharsets.UTF_8));
            if(!"main".equals(j.optString("tier"))||CommonAvcFormat.exactInt(j.get("width"))!=w||CommonAvcFormat.exactInt(j.get("height"))!=h)
                throw new IOException("4K CONFIG/header mismatch");
            AvcStreamInfo av=AvcStreamInfo.fromConfig(j);CommonAvcFormat.Target[] ts={CommonAvcFormat.LANDSCAPE_4K18,CommonAvcFormat.PORTRAIT_4K18,CommonAvcFormat.MAIN_LANDSCAPE_4K18,CommonAvcFormat.MAIN_PORTRAIT_4K18,CommonAvcFormat.HIGH_LANDSCAPE_4K18,CommonAvcFormat.HIGH_PORTRAIT_4K18};
            boolean ok=false;for(CommonAvcFormat.Target t:ts)ok|=t.width==w&&t.height==h&&CommonAvcFormat.matchesSps(t,av);
            if(!ok||av.nalLengthSize!=0)throw new IOException("4K requires matching actual AnnexB SPS/CONFIG: "+av.reason);return av;
        }catch(IOException e){throw e;}catch(Exception e){throw new IOException("invalid4K replay CONFIG",e);}}

    /**
     * The 4-byte start code 00 00 00 01 is found where the 3-byte test fails on the third zero;
     * bytes before the first start code must all be zero.
     */
    private static ArrayList<byte[]> annexB(byte[] x)throws IOException{ArrayList<byte[]>o=new ArrayList<>();int s=-1;for(int i=0;i+2<x.length;){int sc=x[i]==0&&x[i+1]==0&&x[i+2]==1?3:i+3<x.length&&x[i]==0&&x[i+1]==0&&x[i+2]==0&&x[i+3]==1?4:0;if(sc==0){i++;continue;}if(s>=0)addNal(o,x,s,i);else for(int j=0;j<i;j++)if(x[j]!=0)throw new IOException("invalid AnnexB prefix");i+=sc;s=i;}
        if(s<0)throw new IOException("4K replay AU must be AnnexB");addNal(o,x,s,x.length);return o;}
    /**
     * Trailing zeros are trimmed; a NAL is rejected if shorter than 2 bytes, if its top bit is
     * set, if its type is outside 1..23, or if the list already holds 4096.
     */
    private static void addNal(ArrayList<byte[]>o,byte[]x,int s,int e)throws IOException{while(e>s&&x[e-1]==0)e--;if(o.size()>=4096||e-s<2||(x[s]&0x80)!=0||(x[s]&0x1f)<1||(x[s]&0x1f)>23)throw new IOException("invalid or excessive replay NAL");o.add(Arrays.copyOfRange(x,s,e));}
    int[] auBytes(){int[] r=new int[frames.length];for(int i=0;i<r.length;i++)r[i]=frames[i].data.length;return r;}
    boolean[] keyFlags(){boolean[] r=new boolean[frames.length];for(int i=0;i<r.length;i++)r[i]=frames[i].key;return r;}
    private static int u32(DataInputStream in)throws IOException{int v=in.readInt();return Integer.reverseBytes(v);}
    static String hash(byte[] value)throws Exception{return hex(MessageDigest.getInstance("SHA-256").digest(value));}
    /**
     * Two lowercase hex digits per byte, so a SHA-256 gives 64 characters.
     */
    private static String hex(byte[] d){StringBuilder s=new StringBuilder();for(byte x:d)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
}
