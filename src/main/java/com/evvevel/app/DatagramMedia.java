/*
 * Turns an access unit of type 3 or 4 into fixed-size datagrams and back. The encoders split the
 * payload into equal shards of at most 1152 bytes, group up to 20 of them into a block, add
 * erasure-coded parity and pass each packet, with its 48-byte header, to a Sink. The Assembler
 * validates each header, stores shards by sequence and block, and rebuilds missing data once any k
 * of a block's k+r shards arrive. It returns the payload after a CRC-32 check. Its state is
 * guarded by its own lock, buffering is capped at 32 frames and a 16 MiB reserve, and frames
 * expire by idle and hard deadlines, optionally steered by a progress window.
 */
package com.evvevel.app;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The static encoders and planners share one big-endian header layout: magic, version, type,
 * flags, session, sequence, total length, block, block count, index, k, r, shard size, pts and
 * payload CRC, 48 bytes in all.
 */
public final class DatagramMedia {
    public static final int MAGIC = 0x554C5632;
    /**
     * SHARD is the largest shard a 1200-byte datagram can carry after the header, 1152 bytes.
     * MAX_DATA caps the data shards per block, so one block spans at most 20*shard payload bytes.
     */
    public static final int HEADER = 48, MAX_DATAGRAM = 1200, SHARD = MAX_DATAGRAM - HEADER, MAX_DATA = 20;
    public static final int PORT = 48767;
    public static final String GROUP = "239.77.85.1";
    /**
     * Upper bound on the sum of Frame reserves the Assembler may hold at once, 16 MiB.
     */
    private static final int MAX_BUFFERED = 16 << 20;

    private DatagramMedia(){}
    /**
     * Predicts the total bytes, headers included, that the encoders emit for a payload. Every
     * block except possibly the last holds 20 data shards, and each block adds ceil(k*percent/100)
     * parity shards of the same size. Throws for lengths outside 1 byte to 4 MiB or percents
     * outside 0 to 50.
     */
    public static long estimateWireBytes(int payloadLength, int percent) throws IOException {
        if (payloadLength < 1 || payloadLength > 4 << 20 || percent < 0 || percent > 50)
            throw new IOException("invalid datagram access unit");
        // This recomputes shardSize: for 3000 bytes, 3 shards of 1000. At 20 percent parity that
        // adds 1 shard, for (3+1)*(48+1000) = 4192 wire bytes.
        int shard = (payloadLength + SHARD - 1) / SHARD;
        shard = (payloadLength + shard - 1) / shard;
        int shards = (payloadLength + shard - 1) / shard;
        // Each full block carries ceil(20*percent/100) parity; a remainder of 0 adds none because
        // (0+99)/100 is 0. For 30000 bytes at 20 percent: 27 shards of 1112, one full block plus 7
        // shards, parity 4+2, so 33*1160 = 38280 bytes.
        int full = shards / MAX_DATA, remainingShards = shards % MAX_DATA;
        int parity = full * ((MAX_DATA * percent + 99) / 100) + (remainingShards * percent + 99) / 100;
        return (long)(shards + parity) * (HEADER + shard);
    }

    /**
     * Packet counts and sizes for a key access unit whose config and video parts are encoded as
     * two separate units, each with its own uniform packet size.
     */
    static final class KeyPlan {
        final long configWireBytes, videoWireBytes; final int configPackets, videoPackets, configPacketBytes, videoPacketBytes;
        KeyPlan(long c,long v,int cp,int vp,int cb,int vb){configWireBytes=c;videoWireBytes=v;configPackets=cp;videoPackets=vp;configPacketBytes=cb;videoPacketBytes=vb;}
    }

    /**
     * Plan for one video access unit: every packet, data or parity, has uniformPacketBytes, so
     * packetCount is videoWireBytes divided by it; configWireBytes is always zero here.
     */
    static final class UniformPPlan {
        final long videoWireBytes, configWireBytes; final int packetCount, uniformPacketBytes;
        private UniformPPlan(long videoWireBytes,int packetCount,int uniformPacketBytes){
            this.videoWireBytes=videoWireBytes; this.configWireBytes=0L; this.packetCount=packetCount; this.uniformPacketBytes=uniformPacketBytes;
        }
    }

    /**
     * Returns null instead of throwing when the length or percent is out of range. The packet size
     * is shardSize plus the header, which is what the encoders emit for this length.
     */
    static UniformPPlan planPVideo(int videoBytes, int parityPercent) {
        final long video;
        try { video = estimateWireBytes(videoBytes, parityPercent); }
        catch (IOException ignored) { return null; }
        final int bytes = shardSize(videoBytes) + HEADER;
        if (bytes < HEADER + 1 || bytes > MAX_DATAGRAM || video <= 0
                || video % bytes != 0 || video / bytes > Integer.MAX_VALUE) return null;
        return new UniformPPlan(video, (int)(video / bytes), bytes);
    }

    /**
     * Receives each finished datagram in send order. With the reusable encoders the same array
     * comes back for every packet and is overwritten by the next one, so an implementation must
     * send or copy it before returning.
     */
    public interface Sink { void send(byte[] datagram) throws IOException; }

    /**
     * Allocates a fresh array for each datagram, so the Sink may keep references to them.
     */
    public static void encode(long session,int type,int flags,int sequence,long pts,byte[] payload,int parityPercent,Sink sink) throws IOException {
        encodeInternal(session,type,flags,sequence,pts,payload,parityPercent,sink,false,false);
    }

    /** Sends every datagram through one reused buffer. */
    public static void encodeReusable(long session,int type,int flags,int sequence,long pts,byte[] payload,int parityPercent,Sink sink) throws IOException {
        encodeInternal(session,type,flags,sequence,pts,payload,parityPercent,sink,true,false);
    }

    /**
     * Same as encodeReusable, but first asks NativeFec172.encodeParity to fill the parity slots,
     * and computes parity in Java only when that call returns false.
     */
    static void encodeReusableNative172(long session,int type,int flags,int sequence,long pts,byte[] payload,int parityPercent,Sink sink) throws IOException {
        encodeInternal(session,type,flags,sequence,pts,payload,parityPercent,sink,true,true);
    }

    /**
     * The limits match the Assembler's header checks: with percent at most 50, r =
     * ceil(k*percent/100) never exceeds (k+1)/2, the bound the receiver enforces.
     */
    private static void encodeInternal(long session,int type,int flags,int sequence,long pts,byte[] payload,int parityPercent,Sink sink,boolean reusable,boolean parityAsEncoding) throws IOException {
        if((type!=4&&type!=3)||payload.length==0||payload.length>4<<20||parityPercent<0||parityPercent>50)throw new IOException("invalid datagram access unit");
        CRC32 crc=new CRC32(); crc.update(payload);
        // For 30000 bytes, shard is 1112 and blocks is ceil(30000/22240) = 2.
        int shard=shardSize(payload.length), blocks=(payload.length+MAX_DATA*shard-1)/(MAX_DATA*shard);
        int first=Math.min(MAX_DATA,(payload.length+shard-1)/shard);
        // Sized for the first block, which is the largest since only the last block can hold fewer
        // than 20 data shards; later blocks reuse these rows, so the 30000-byte example at 20
        // percent needs 20+4 = 24 rows.
        byte[][] slots=new byte[first+(first*parityPercent+99)/100][shard];
        byte[] datagram=reusable?new byte[HEADER+shard]:null;
        byte[] header=new byte[HEADER]; ByteBuffer buffer=ByteBuffer.wrap(header).order(ByteOrder.BIG_ENDIAN);
        // The fields at offsets 24, 28, 30 and 32 (block, index, k, r) start as zero and are
        // patched by absolute puts for each block and packet; offset 26 keeps the block count and
        // 34 the shard size.
        buffer.putInt(MAGIC).put((byte)2).put((byte)type).putShort((short)flags).putLong(session)
                .putInt(sequence).putInt(payload.length).putShort((short)0).putShort((short)blocks)
                .putShort((short)0).putShort((short)0).putShort((short)0).putShort((short)shard)
                .putLong(pts).putInt((int)crc.getValue());
        for(int block=0;block<blocks;block++){
            int blockOffset=block*MAX_DATA*shard;
            // The second block of the 30000-byte example starts at offset 22240 with 7760 bytes
            // left, giving k = 7 and r = ceil(7*20/100) = 2.
            int dataLength=payload.length-blockOffset, k=Math.min(MAX_DATA,(dataLength+shard-1)/shard), r=(k*parityPercent+99)/100;
            for(int index=0;index<k;index++){
                int shardOffset=blockOffset+index*shard;
                // Zeroing first pads the final short shard and clears bytes left from the previous
                // block, so parity is computed over exactly the full-length shards the receiver
                // stores.
                Arrays.fill(slots[index],(byte)0);
                System.arraycopy(payload,shardOffset,slots[index],0,Math.min(shard,payload.length-shardOffset));
            }
            if(!parityAsEncoding||!NativeFec172.encodeParity(slots,shard,k,r)){
                byte[][] coefficients=matrix(k,r);
                // Parity slot j is row j of the ErasureCode coefficient matrix applied to the k
                // data slots.
                for(int j=k;j<k+r;j++)combine(coefficients[j],slots,k,slots[j]);
            }
            // Absolute puts leave the buffer position alone, so the same header array is updated
            // in place for each block.
            buffer.putShort(24,(short)block).putShort(30,(short)k).putShort(32,(short)r);
            for(int index=0;index<k+r;index++){
                // Each packet is a fresh copy of the header followed by the full shard, including
                // any zero padding in the last data shard.
                byte[] packet=reusable?datagram:new byte[HEADER+shard];
                buffer.putShort(28,(short)index); System.arraycopy(header,0,packet,0,HEADER);
                System.arraycopy(slots[index],0,packet,HEADER,shard); sink.send(packet);
            }
        }
    }

    /** Sends blocks in phases of up to four, interleaving the shards of a phase by weight.
     *  Returns phases in the high word and packets in the low word. */
    static long encodeReusableWeighted4(long session,int type,int flags,int sequence,long pts,
            byte[] payload,int parityPercent,Sink sink) throws IOException {
        if((type!=4&&type!=3)||payload.length==0||payload.length>4<<20
                ||parityPercent<0||parityPercent>50)throw new IOException("invalid datagram access unit");
        CRC32 crc=new CRC32(); crc.update(payload); int payloadCrc=(int)crc.getValue();
        int shard=shardSize(payload.length);
        int blocks=(payload.length+MAX_DATA*shard-1)/(MAX_DATA*shard);
        // firstK and firstR size every slot array because the first block is the largest.
        int firstK=Math.min(MAX_DATA,(payload.length+shard-1)/shard), firstR=(firstK*parityPercent+99)/100;
        int window=Math.min(4,blocks);
        byte[][][] slots=new byte[window][firstK+firstR][shard];
        byte[] datagram=new byte[HEADER+shard];
        int[] dataShards=new int[window], parityShards=new int[window], sentShards=new int[window];
        // The first phase takes the remainder so that later phases are full: 6 blocks give phases
        // of 2 then 4, and 8 blocks give 4 then 4.
        int initial=blocks%4; if(initial==0)initial=4;
        int sent=0,phases=0,phaseBlocks;
        for(int phase=0;phase<blocks;phase+=phaseBlocks){
            phaseBlocks=phase==0?initial:Math.min(4,blocks-phase);
            int dataTotal=0, parityTotal=0;
            for(int local=0;local<phaseBlocks;local++){
                int blockOffset=(phase+local)*MAX_DATA*shard;
                int k=Math.min(MAX_DATA,(payload.length-blockOffset+shard-1)/shard);
                int r=(k*parityPercent+99)/100;
                // sentShards doubles as each block's next packet index. Every data shard of the
                // phase is sent before any parity, so data goes out as indexes 0..k-1 and parity
                // follows as k..k+r-1.
                dataShards[local]=k; parityShards[local]=r; sentShards[local]=0;
                dataTotal+=k; parityTotal+=r;
                // Each block of a phase gets its own slot array, so the parity of all phase blocks
                // is ready before the interleaved sending starts.
                byte[][] block=slots[local];
                for(int index=0;index<k;index++){
                    int shardOffset=blockOffset+index*shard;
                    Arrays.fill(block[index],(byte)0);
                    System.arraycopy(payload,shardOffset,block[index],0,
                            Math.min(shard,payload.length-shardOffset));
                }
                byte[][] coefficients=matrix(k,r);
                for(int parity=k;parity<k+r;parity++)combine(coefficients[parity],block,k,block[parity]);
            }
            // The loop counts equal the phase totals, so every pick finds a block with shards
            // still unsent in the current stream.
            for(int shardCount=0;shardCount<dataTotal;shardCount++){
                int local=weightedNext(sentShards,dataShards,parityShards,phaseBlocks,false);
                emitWeighted(session,type,flags,sequence,pts,payload.length,payloadCrc,blocks,
                        phase+local,sentShards[local]++,dataShards[local],parityShards[local],shard,
                        slots[local],datagram,sink); sent++;
            }
            for(int shardCount=0;shardCount<parityTotal;shardCount++){
                int local=weightedNext(sentShards,dataShards,parityShards,phaseBlocks,true);
                emitWeighted(session,type,flags,sequence,pts,payload.length,payloadCrc,blocks,
                        phase+local,sentShards[local]++,dataShards[local],parityShards[local],shard,
                        slots[local],datagram,sink); sent++;
            }
            phases++;
        }
        // For 6 blocks the high word holds 2 phases and the low word holds the total packet count,
        // data and parity.
        return ((long)phases<<32)|(sent&0xffffffffL);
    }

    // Picks the block whose next shard is proportionally furthest behind; ties go to the lower block.
    private static int weightedNext(int[] sent,int[] data,int[] parity,int blocks,
            boolean parityStream){
        int best=-1;
        for(int block=0;block<blocks;block++){
            int streamLength=parityStream?parity[block]:data[block];
            // Ordinals are 1-based positions within a block's data or parity stream. A candidate
            // wins when ordinal/length is smaller, compared by cross-multiplying in long. With k
            // of 20 and 7, picks go to block 0 (1/20 beats 1/7), block 0 again (2/20), then block
            // 1 (1/7 beats 3/20).
            int nextOrdinal=parityStream?(sent[block]-data[block]):sent[block];
            nextOrdinal++;
            // A block drops out when its stream is empty (zero parity) or already fully sent; in
            // the parity stream that means all k+r shards are sent.
            if(streamLength==0||sent[block]>=data[block]+(parityStream?parity[block]:0))continue;
            if(best<0){ best=block; continue; }
            int bestLength=parityStream?parity[best]:data[best];
            int bestOrdinal=parityStream?(sent[best]-data[best]):sent[best];
            bestOrdinal++;
            long candidate=(long)nextOrdinal*bestLength, bestScore=(long)bestOrdinal*streamLength;
            if(candidate<bestScore||(candidate==bestScore&&block<best))best=block;
        }
        if(best<0)throw new IllegalStateException("no shard in nonempty phase");
        return best;
    }

    private static void emitWeighted(long session,int type,int flags,int sequence,long pts,
            int payloadLength,int crc,int blocks,int block,int packetIndex,int k,int r,int shard,
            byte[][] slots,byte[] datagram,Sink sink) throws IOException {
        // Rewrites the whole header into the shared datagram for every packet, because consecutive
        // packets can come from different blocks with different block, k and r values.
        ByteBuffer header=ByteBuffer.wrap(datagram).order(ByteOrder.BIG_ENDIAN);
        header.putInt(MAGIC).put((byte)2).put((byte)type).putShort((short)flags).putLong(session)
                .putInt(sequence).putInt(payloadLength).putShort((short)block).putShort((short)blocks)
                .putShort((short)packetIndex).putShort((short)k).putShort((short)r)
                .putShort((short)shard).putLong(pts).putInt(crc);
        System.arraycopy(slots[packetIndex],0,datagram,HEADER,shard); sink.send(datagram);
    }

    /**
     * Returns null when either part is out of range, which includes an empty config. Packet counts
     * come from dividing each wire estimate by that part's uniform packet size.
     */
    static KeyPlan planKey(int configLength,int videoLength,int parityPercent) {
        try {
            long configWire=estimateWireBytes(configLength,parityPercent);
            long videoWire=estimateWireBytes(videoLength,parityPercent);
            int configBytes=shardSize(configLength)+HEADER;
            int videoBytes=shardSize(videoLength)+HEADER;
            return new KeyPlan(configWire,videoWire,(int)(configWire/configBytes),
                    (int)(videoWire/videoBytes),configBytes,videoBytes);
        } catch(IOException e) { return null; }
    }

    /**
     * Uses the fewest shards of at most 1152 bytes and splits the payload evenly: 1153 bytes gives
     * 2 shards of 577. Callers validate a length of at least 1 first, since 0 makes the divisor
     * zero.
     */
    private static int shardSize(int payloadLength) { int blocks=(payloadLength+SHARD-1)/SHARD; return (payloadLength+blocks-1)/blocks; }
    private static byte[][] matrix(int k,int r){ return ErasureCode.matrix(k,r); }
    private static void combine(byte[] c,byte[][] src,int k,byte[] dst){ ErasureCode.combine(c,src,k,dst); }
    /**
     * Rebuilds the missing data slots of b.shards from the present shards via ErasureCode.
     */
    private static void recover(Block b){ ErasureCode.recover(b.shards,b.k,b.r); }

    /**
     * Receive-side state for one block: shards holds the k+r slots as they arrive and count the
     * number stored. Once the block is done the array is dropped, and the done flag rejects late
     * shards.
     */
    private static final class Block { final int k,r; byte[][] shards; int count; boolean done;
        Block(int k,int r){this.k=k;this.r=r; shards=new byte[k+r][];}}
    /**
     * Reassembly state for one sequence: the header fields every later packet must repeat, the
     * payload being rebuilt, and one Block per index, created on first use. reserve is the amount
     * charged against MAX_BUFFERED, lastUseful is the idle-expiry clock, and complete counts the
     * finished blocks. The diagnostic counters change only when a trace is passed.
     */
    private static final class Frame { final int type,flags,crc; final long pts,created; final int reserve,size; long lastUseful; int complete;
        ConfigKeyCommit.Grant configKeyGrant167; final byte[] payload; final Block[] blocks; int diagnosticData,diagnosticParity,diagnosticRecovered;
        Frame(int type,int flags,int payloadLength,int blocks,int size,long pts,int crc,long created,int reserve){this.type=type;this.flags=flags;this.crc=crc;this.pts=pts;this.created=created;this.reserve=reserve;this.size=size;lastUseful=created;payload=new byte[payloadLength];this.blocks=new Block[blocks];}}
    /**
     * Scratch record the Assembler fills when a trace is passed. begin resets it, header stores
     * the parsed fields, disposition holds the last packet's outcome, and terminal appends a
     * record at frame creation, completion, CRC failure, expiry, eviction or obsolescence.
     * Dispositions and terminal kinds reuse small integers (5 is both FIRST and NO_DECODER), so a
     * value is read according to the field that holds it.
     */
    static final class Diagnostics {
        static final int UNPARSED=0,SENDER_OR_OVERSIZE=1,INVALID_HEADER=2,RETIRED_PACKET=3,
                BAD_CRC=4,FIRST=5,NO_DECODER=5,OBSOLETE=6,DUPLICATE_SHARD=7,SHARD_STORED=8,
                BLOCK_COMPLETED=9,AU_COMPLETED=10,CRC_FAILED=11,RESERVE_REJECTED=12,
                MAX_TERMINALS=34,TERMINAL_FIELDS=16,
                COMPLETE=1,INVALID_LENGTH=1,NO_ASSEMBLER=2,BLOCK_DONE=6,
                OLD_OWNER=4,DECODER_OWNER=6,CONFIG_OWNER_CHANGED=9,SEQUENCE_OLD=14,
                OFFER_NO_CONFIG_OR_DEAD=16,OFFER_AWAIT_KEY=17,OFFER_QUEUE_NONKEY=18,OFFERED=19,
                OFFER_REJECTED=20,DEBUG_PREFIX_TEST_DROP=21,CONFIG_STAGED167=22,
                BLOCK_CONFLICT=5,CONFIG_EPOCH_INVALID=8,METADATA_CONFLICT=4,
                VIDEO_EPOCH_UNKNOWN=12,VIDEO_EPOCH_MISMATCH=13,
                CONFIG_REVISION_INVALID=7,
                CONFIG_EPOCH_OLD=11,CONFIG_REVISION_OLD=10,
                CONFIG_ACCEPTED=15,NOT_COMPLETE=3,EVICTED=3,EXPIRED=2;
        boolean validated,parsed;
        long nowMs,ptsUs,session,acceptBodyEndNs,acceptAcquiredNs,acceptCallNs,receiveExitNs,receiveThreadId=-1L;
        // Work-CPU timestamps are nullable markers: negative means absent, never wall-time fallback.
        long receiveEnterCpuNs=-1L,receiveExitCpuNs=-1L,acceptCallCpuNs=-1L,
                acceptAcquiredCpuNs=-1L,acceptBodyEndCpuNs=-1L,processEndCpuNs=-1L;
        final boolean workCpuEnabled;
        // Up to MAX_TERMINALS records of TERMINAL_FIELDS longs each; later terminals only count as overflow.
        final long[] terminals=new long[MAX_TERMINALS*TERMINAL_FIELDS];
        Diagnostics(){ this(true); }
        Diagnostics(boolean workCpuEnabled){this.workCpuEnabled=workCpuEnabled;}
        /**
         * Returns -1 when disabled, matching the absent marker used by the CPU timestamp fields.
         */
        long cpuTimeNs(){ return workCpuEnabled?ReceiverTiming.debugThreadCpuTimeNs():-1L; }
        int disposition,size,r,k,index,blocks,block,total,sequence,flags,type,terminalOverflow,
                terminalCount;
        long handlerOfferEnd167,handlerHealthAcquired167,handlerHealthEnter167;
        long contextSession; int contextReference,contextConfig,contextEpoch;
        int offerFlags,sequenceDelta,gate;
        /**
         * Must run before each reuse so values from the previous packet do not carry over; the
         * context fields reset to -1, and terminalCount to 0, which empties the terminal list.
         */
        void begin(){validated=parsed=false;
            nowMs=ptsUs=session=0L;acceptBodyEndNs=acceptAcquiredNs=acceptCallNs=receiveExitNs=0L;
            processEndCpuNs=acceptBodyEndCpuNs=acceptAcquiredCpuNs=acceptCallCpuNs=receiveExitCpuNs=
                receiveEnterCpuNs=-1L;
            disposition=size=r=k=index=blocks=block=total=sequence=flags=type=0;terminalOverflow=0;terminalCount=0;
            handlerOfferEnd167=handlerHealthAcquired167=handlerHealthEnter167=0L;
            contextSession=0L;contextReference=contextConfig=contextEpoch=-1;
            offerFlags=sequenceDelta=gate=0;}
        /**
         * Called before header validation, so parsed is set and the fields are visible even for
         * packets later rejected as invalid.
         */
        void header(long session,int type,int flags,int sequence,long pts,int total,int block,
                int blocks,int index,int k,int r,int size,long nowMs){
            parsed=true;this.session=session;this.type=type;this.flags=flags;this.sequence=sequence;
            this.ptsUs=pts;this.total=total;this.block=block;this.blocks=blocks;this.index=index;
            this.k=k;this.r=r;this.size=size;this.nowMs=nowMs;}
        // Overflow beyond MAX_TERMINALS is counted, not written.
        void terminal(int kind,long session,int type,int flags,int index,long pts,int total,
                int blocks,int size,long birthMs,long nowMs,long observationHardLimitMs,int complete,
                int data,int parity,int recovered){
            if(terminalCount==MAX_TERMINALS){terminalOverflow++;return;}
            // Each record holds kind, session, type, flags, sequence, pts, total, blocks, size,
            // birth time, now, hard limit, completed blocks, data, parity and recovered shard
            // counts.
            int s=terminalCount++*TERMINAL_FIELDS;
            terminals[s]=kind;terminals[s+1]=session;terminals[s+2]=type;terminals[s+3]=flags;
            terminals[s+4]=index;terminals[s+5]=pts;terminals[s+6]=total;terminals[s+7]=blocks;
            terminals[s+8]=size;terminals[s+9]=birthMs;terminals[s+10]=nowMs;
            terminals[s+11]=observationHardLimitMs;terminals[s+12]=complete;terminals[s+13]=data;
            terminals[s+14]=parity;terminals[s+15]=recovered;}
    }

    /**
     * Reassembles the datagrams of one session into access units. A frame is opened by the first
     * valid shard of its sequence, filled block by block, and removed on completion, expiry,
     * eviction, obsolescence or close. Removed sequences go into a bounded retired set, so their
     * late packets are dropped instead of reopening the frame. The volatile counters are written
     * under the lock and can be read without it.
     */
    public static final class Assembler {
        private final long session,deadlineMs,keyDeadlineMs; private final boolean progressExpiry;
        /**
         * Insertion order doubles as age order for eviction.
         */
        private final LinkedHashMap<Integer,Frame> frames=new LinkedHashMap<>();
        private final LinkedHashMap<Integer,Boolean> retired=new LinkedHashMap<>();
        /**
         * Sum of the reserves of the frames currently held.
         */
        private int buffered;
        private volatile ConfigKeyCommit configKeyCommit167;
        private volatile DebugLossHook debugLossHook;
        private boolean progressKnown,progressEverKnown,progressDependentAllowed,progressClosed,progressCursorKnown;
        private int progressEpoch,progressCursor; private long progressRevision;
        /**
         * Counters for frames that hold a commit grant: grants issued, revocations seen, packets
         * and bytes received, and their current and peak buffered reserve.
         */
        volatile long futureAuthorized167,futureRevoked167,futureWirePackets167,futureWireBytes167,
                futureBuffered167,futureBufferPeak167;
        public volatile long receivedPackets, completedFrames, expiredFrames, invalidPackets,
                recoveredShards, usefulProgressShards, progressIdleExpired, progressHardExpired,
                obsoleteFrames, obsoletePackets, ownerRetiredFrames;
        /**
         * The default key deadline is three times the clamped deadline: 200 ms gives 600 ms, and
         * 5000 ms clamps to 1000 and gives 3000.
         */
        public Assembler(long session,long deadlineMs){this(session,deadlineMs,Math.max(40,Math.min(1000,deadlineMs))*3L);}
        public Assembler(long session,long deadlineMs,long keyDeadlineMs){this(session,deadlineMs,keyDeadlineMs,false);}
        public Assembler(long session,long deadlineMs,long keyDeadlineMs,boolean progressExpiry){
            this(session,deadlineMs,keyDeadlineMs,progressExpiry,null);
        }
        Assembler(long session,long deadlineMs,long keyDeadlineMs,boolean progressExpiry,
                  ConfigKeyCommit commit){
            configKeyCommit167=progressExpiry?commit:null;
            if(configKeyCommit167!=null&&!configKeyCommit167.bindAssembler(this,session))throw new IllegalArgumentException("167 authority already bound or closed");
            // The idle deadline is clamped to 40..1000 ms and the key deadline to between it and
            // 3000 ms. The commit is kept only in progress mode, and a failed bind aborts
            // construction.
            this.session=session;this.deadlineMs=Math.max(40,Math.min(1000,deadlineMs));
            this.keyDeadlineMs=Math.max(this.deadlineMs,Math.min(3000,keyDeadlineMs));
            this.progressExpiry=progressExpiry;
        }
        /**
         * Attaches a commit only once, only in open progress mode, and only if it binds to this
         * Assembler and session. Grants are requested on a frame's first shard, so only frames
         * opened afterwards get one.
         */
        synchronized boolean armConfigKeyCommit167(ConfigKeyCommit configKeyCommit167){
            if(!progressExpiry||progressClosed||this.configKeyCommit167!=null||configKeyCommit167==null||
                !configKeyCommit167.bindAssembler(this,session))return false;
            this.configKeyCommit167=configKeyCommit167;return true;
        }

        /** Advances the progress window; stale revisions and backward epochs or cursors are rejected. */
        public synchronized boolean publishProgressWindow(long revision,int epoch,boolean cursorKnown,int cursor,boolean dependentAllowed){
            // Epoch distance is taken modulo 0x8000 and must be under 0x4000 forward, so a move
            // from 0x7ffe to 1 is accepted as 3 steps ahead. Once a cursor was known, a new window
            // must also know one and must not move it back. progressEverKnown survives
            // clearProgressWindow, so these checks still apply after a clear.
            if(!progressExpiry||progressClosed||revision<=progressRevision||revision<=0||epoch<0||epoch>0x7fff||
                    (progressEverKnown&&(((epoch-progressEpoch)&0x7fff)>=0x4000||
                        (progressCursorKnown&&(!cursorKnown||cursor-progressCursor<0))))){
                // The window never moves backwards.
                return false; }
            progressRevision=revision;progressEverKnown=progressKnown=true;progressEpoch=epoch;
            progressCursorKnown=cursorKnown;progressCursor=cursor;progressDependentAllowed=dependentAllowed;return true;
        }

        public synchronized boolean clearProgressWindow(long revision){
            if(!progressExpiry||progressClosed||revision<=progressRevision||revision<=0)return false;
            // Only hides the window: epoch and cursor stay for the next publish's backward checks,
            // and the revision must still increase.
            progressRevision=revision;progressKnown=false;return true;
        }

        /**
         * One-way: closes the bound commit, retires every buffered sequence and counts it as
         * owner-retired. Afterwards obsolete returns true for every packet, so all later packets
         * are retired on arrival.
         */
        public synchronized void closeProgressWindow(){
            if(!progressExpiry||progressClosed)return;
            progressClosed=true;progressKnown=false;
            if(configKeyCommit167!=null)configKeyCommit167.close();
            for(int sequence:frames.keySet())retire(sequence);
            ownerRetiredFrames+=frames.size();frames.clear();buffered=0;futureBuffered167=0;
        }

        /**
         * Text for logs. epoch shows -1 while no window is known, and outside progress mode the
         * hard limits shown are the idle deadlines.
         */
        public synchronized String expiryPolicySummary() {
            return "progress=" + progressExpiry + " closed=" + progressClosed + " known=" + progressKnown
                    + " revision=" + progressRevision + " epoch=" + (progressKnown ? progressEpoch : -1)
                    + " cursorKnown=" + progressCursorKnown + " cursor=" + progressCursor
                    + " dependentAllowed=" + progressDependentAllowed
                    + " pIdleMs=" + deadlineMs + " pHardMs=" + (progressExpiry ? hardMs(false) : deadlineMs)
                    + " keyIdleMs=" + keyDeadlineMs + " keyHardMs=" + (progressExpiry ? hardMs(true) : keyDeadlineMs)
                    + " usefulUnique=" + usefulProgressShards + " idleExpired=" + progressIdleExpired
                    + " hardExpired=" + progressHardExpired + " obsoleteFrames=" + obsoleteFrames
                    + " obsoletePackets=" + obsoletePackets + " ownerRetired=" + ownerRetiredFrames;
        }
        /**
         * Flag bit 0 marks a key frame, which gets the longer deadline.
         */
        private long legacyMs(int flags){return (flags&1)!=0?keyDeadlineMs:deadlineMs;}
        /**
         * Three times the idle deadline, capped at 3000 ms: 200 ms gives 600, and a key deadline
         * of 1500 ms gives 3000.
         */
        private long hardMs(boolean key){return Math.min(3000,(key?keyDeadlineMs:deadlineMs)*3);}
        /**
         * Bits 1..15 of flags carry the epoch, and only video frames (type 4) of the current epoch
         * count. A key frame counts when no cursor is known or when it lies ahead of the cursor.
         */
        private boolean useful(int sequence,Frame frame){
            if(!progressExpiry||progressClosed||!progressKnown||frame.type!=4||((frame.flags>>>1)&0x7fff)!=progressEpoch)return false;
            if((frame.flags&1)!=0)return !progressCursorKnown||sequence-progressCursor>0;
            // A dependent frame is useful only as the immediate successor of the cursor.
            return progressCursorKnown&&progressDependentAllowed&&sequence-progressCursor==1;
        }
        /**
         * Outside progress mode nothing is obsolete, and after close everything is. Within the
         * same epoch a frame is obsolete at or behind the cursor, or when it is dependent while
         * dependents are not allowed; a later epoch is not obsolete.
         */
        private boolean obsolete(int type,int flags,int sequence){
            if(!progressExpiry)return false;
            if(progressClosed)return true;
            // Epochs at least half of the 15-bit space behind the current one count as obsolete.
            if(!progressKnown||type!=4)return false;
            // Subtraction binds before the mask, so this is (epoch - progressEpoch) mod 0x8000.
            int forward=((flags>>>1)&0x7fff)-progressEpoch&0x7fff;
            if(forward>=0x4000)return true;
            return forward==0&&((progressCursorKnown&&sequence-progressCursor<=0)||
                    ((flags&1)==0&&!progressDependentAllowed));
        }
        public long keyDeadlineMs(){return keyDeadlineMs;}

        /**
         * Takes a nanosecond timestamp only when a commit is bound, since it is passed to the
         * commit's firstShard call; otherwise 0 is passed.
         */
        public synchronized Wire.Packet accept(byte[] datagram,int length,long nowMs) {
            return acceptInternal(datagram,length,nowMs,null,
                    configKeyCommit167==null?0L:System.nanoTime());
        }
        synchronized Wire.Packet accept(byte[] datagram,int length,long nowMs,Diagnostics trace) {
            return accept167(datagram,length,nowMs,
                    configKeyCommit167==null?0L:System.nanoTime(),trace);
        }
        synchronized Wire.Packet accept167(byte[] datagram,int length,long nowMs,long acceptCallNs,
                                           Diagnostics trace) {
            return acceptInternal(datagram,length,nowMs,trace,acceptCallNs);
        }
        private Wire.Packet acceptInternal(byte[] datagram,int length,long nowMs,Diagnostics trace,
                                           long acceptCallNs) {
            if(trace!=null)trace.nowMs=nowMs;
            // Expiry runs first, so stale frames free their reserve and frame slots before this
            // packet is judged.
            expireInternal(nowMs,trace);
            if(length<HEADER+1||length>MAX_DATAGRAM||datagram.length<length){invalidPackets++;
                if(trace!=null)trace.disposition=Diagnostics.SENDER_OR_OVERSIZE;return null;}
            ByteBuffer b=ByteBuffer.wrap(datagram,0,HEADER).order(ByteOrder.BIG_ENDIAN);
            int magic=b.getInt(), version=b.get()&255, type=b.get()&255, flags=b.getShort()&65535;
            long packetSession=b.getLong(); int sequence=b.getInt(), total=b.getInt(), block=b.getShort()&65535,
                    blocks=b.getShort()&65535, index=b.getShort()&65535, k=b.getShort()&65535, r=b.getShort()&65535,
                    size=b.getShort()&65535; long pts=b.getLong(); int crc=b.getInt();
            if(trace!=null)trace.header(packetSession,type,flags,sequence,pts,total,block,blocks,index,k,r,size,nowMs);
            // Every derived field must match what the encoder produces from total and size: for
            // total 30000 and size 1112 the receiver demands 2 blocks, k of 20 for block 0 and 7
            // for block 1, and r at most (k+1)/2. The length must be exactly the header plus size.
            if(magic!=MAGIC||version!=2||packetSession!=session||(type!=4&&type!=3)
                    ||total<1||total>4<<20||size<1||size>SHARD||length!=HEADER+size||blocks<1
                    ||blocks!=(total+size*MAX_DATA-1)/(size*MAX_DATA)||block>=blocks||
                    k!=Math.min(MAX_DATA,(total-block*MAX_DATA*size+size-1)/size)||r>(k+1)/2||index>=k+r){
                invalidPackets++;if(trace!=null)trace.disposition=Diagnostics.INVALID_HEADER;return null;}
            // Only packets that pass header validation count as received.
            if(trace!=null)trace.validated=true;receivedPackets++;
            // Retired sequences are dropped without counting as invalid, which covers late shards
            // of frames already completed.
            if(retired.containsKey(sequence)){if(trace!=null)trace.disposition=Diagnostics.RETIRED_PACKET;return null;}
            // Retiring the sequence makes its later packets stop at the retired check.
            if(obsolete(type,flags,sequence)){obsoletePackets++;retire(sequence);if(trace!=null)trace.disposition=Diagnostics.RETIRED_PACKET;return null;}
            Frame framePeek=frames.get(sequence);
            if(framePeek==null){
                // The reserve budgets three times the payload plus 4096 per block: total 30000 in
                // 2 blocks reserves 98192 bytes.
                int reserve=total*3+blocks*4096;
                // Oldest frames are evicted first, in insertion order, until fewer than 32 remain
                // and the new reserve fits within MAX_BUFFERED.
                while(!frames.isEmpty()&&(frames.size()>=32||buffered+reserve>MAX_BUFFERED)){
                    evict(frames.entrySet().iterator().next().getKey(),nowMs,trace);
                }
                if(reserve>MAX_BUFFERED){invalidPackets++;if(trace!=null)trace.disposition=Diagnostics.RESERVE_REJECTED;return null;}
                framePeek=new Frame(type,flags,total,blocks,size,pts,crc,nowMs,reserve);
                // A grant is requested once, at frame creation; a non-null grant then governs this
                // frame's expiry.
                if(configKeyCommit167!=null){
                    ConfigKeyCommit.Grant grant=configKeyCommit167.firstShard(packetSession,type,flags,
                            sequence,pts,nowMs,keyDeadlineMs,hardMs(true),acceptCallNs);
                    framePeek.configKeyGrant167=grant;
                    if(framePeek.configKeyGrant167!=null)futureAuthorized167++;
                }
                frames.put(sequence,framePeek);buffered+=reserve;
                if(framePeek.configKeyGrant167!=null){futureBuffered167+=reserve;
                    futureBufferPeak167=Math.max(futureBufferPeak167,futureBuffered167);}
                traceFrame(trace,Diagnostics.FIRST,sequence,framePeek,nowMs);
            }
            Frame frame=framePeek;
            // Each packet must repeat the first packet's metadata exactly; a mismatch counts as
            // invalid and leaves the frame untouched.
            if(frame.type!=type||frame.flags!=flags||frame.payload.length!=total||
                    frame.blocks.length!=blocks||frame.size!=size||frame.pts!=pts||frame.crc!=crc){
                invalidPackets++;if(trace!=null)trace.disposition=Diagnostics.METADATA_CONFLICT;return null;}
            // The block takes k and r from its first shard. Because k is already fixed by total,
            // block and size, a conflict here can only come from r.
            Block stripe=frame.blocks[block]; if(stripe==null){stripe=new Block(k,r);frame.blocks[block]=stripe;}
            if(stripe.k!=k||stripe.r!=r){invalidPackets++;if(trace!=null)trace.disposition=Diagnostics.BLOCK_CONFLICT;return null;}
            if(frame.configKeyGrant167!=null){ futureWirePackets167++;futureWireBytes167+=length; }
            if(stripe.done){if(trace!=null)trace.disposition=Diagnostics.BLOCK_DONE;return null;}
            if(stripe.shards[index]!=null){if(trace!=null)trace.disposition=Diagnostics.DUPLICATE_SHARD;return null;}
            // Only shards arriving before the block reaches k count as progress, and lastUseful
            // only moves forward.
            if(progressExpiry&&stripe.count<stripe.k&&nowMs>=frame.lastUseful){frame.lastUseful=nowMs;usefulProgressShards++;}
            // Copies the shard so the caller may reuse its receive buffer.
            stripe.shards[index]=Arrays.copyOfRange(datagram,HEADER,length);stripe.count++;
            if(trace!=null){trace.disposition=Diagnostics.SHARD_STORED;
                if(index<k)frame.diagnosticData++;else frame.diagnosticParity++;
            }
            // Once any k of the k+r shards are stored, the missing data shards are rebuilt and the
            // block's data is copied into the payload.
            if(stripe.count<stripe.k)return null;
            int missing=0;for(int i=0;i<stripe.k;i++)if(stripe.shards[i]==null)missing++;
            if(missing>0)recover(stripe);recoveredShards+=missing;
            if(trace!=null)frame.diagnosticRecovered+=missing;
            // Shard i of block b lands at (b*20+i)*size. In the 30000-byte example, block 1 shard
            // 6 starts at 28912 and copies only 1088 bytes, dropping the padding.
            for(int i=0;i<stripe.k;i++){int o=(block*MAX_DATA+i)*size;
                System.arraycopy(stripe.shards[i],0,frame.payload,o,Math.min(size,total-o));}
            // Releasing the shards frees memory; later shards for this block stop at the done
            // check.
            stripe.done=true;stripe.shards=null;frame.complete++;
            if(trace!=null)trace.disposition=Diagnostics.BLOCK_COMPLETED;
            if(frame.complete!=blocks)return null;
            // The sequence is removed and retired before the CRC check, so a frame that fails the
            // check is not rebuilt from later packets.
            frames.remove(sequence);buffered-=frame.reserve;retire(sequence);
            if(frame.configKeyGrant167!=null)futureBuffered167-=frame.reserve;
            CRC32 payloadCrc=new CRC32();payloadCrc.update(frame.payload);
            if((int)payloadCrc.getValue()!=frame.crc){invalidPackets++;if(trace!=null)trace.disposition=Diagnostics.CRC_FAILED;
                traceFrame(trace,Diagnostics.BAD_CRC,sequence,frame,nowMs);return null;}
            completedFrames++;
            if(trace!=null)trace.disposition=Diagnostics.AU_COMPLETED;
            traceFrame(trace,Diagnostics.COMPLETE,sequence,frame,nowMs);
            ConfigKeyCommit.Completion commitCompletion=null;
            // A Completion is built only for key video frames while a commit is bound. Either a
            // grant or a completion makes the returned packet carry both extras.
            if(configKeyCommit167!=null&&type==4&&(flags&1)!=0){
                commitCompletion=new ConfigKeyCommit.Completion(this,session,(flags>>>1)&0x7fff,
                        sequence,pts,frame.created,keyDeadlineMs,nowMs,frame.payload);
            }
            return (commitCompletion!=null||frame.configKeyGrant167!=null)?
                    new Wire.Packet(type,flags,sequence,pts,frame.payload,frame.configKeyGrant167,
                            commitCompletion):
                    new Wire.Packet(type,flags,sequence,pts,frame.payload);
        }
        /**
         * Lets callers expire frames while no packets arrive; otherwise expiry runs only at the
         * start of each accept.
         */
        public synchronized void expire(long nowMs){expireInternal(nowMs,null);}
        synchronized void expire(long nowMs,Diagnostics trace){
            if(trace!=null)trace.nowMs=nowMs;expireInternal(nowMs,trace);
        }
        /**
         * Walks every frame on each call. A revoked grant or an obsolete epoch removes the frame
         * at once. Otherwise the hard limit runs from creation and is the grant's value, hardMs
         * for useful frames, or the idle deadline; the idle limit runs from lastUseful and applies
         * only to useful or granted frames. With a deadline of 200, a useful dependent frame
         * survives while shards keep arriving at most 200 ms apart, up to 600 ms in total, while a
         * non-useful one is dropped 200 ms after creation.
         */
        private void expireInternal(long nowMs,Diagnostics trace){
            for(Iterator<Map.Entry<Integer,Frame>>it=frames.entrySet().iterator();it.hasNext();){
                Map.Entry<Integer,Frame>entry=it.next();Frame frame=entry.getValue();
                int sequence=entry.getKey();
                ConfigKeyCommit.Grant grant=frame.configKeyGrant167;
                boolean revoked=grant!=null&&!grant.live();
                boolean obsolete=revoked||obsolete(frame.type,frame.flags,sequence);
                boolean usefulness=grant!=null||useful(sequence,frame);
                long idle=legacyMs(frame.flags),
                        hard=grant!=null?grant.hardMs:usefulness?hardMs((frame.flags&1)!=0)
                                :idle;
                boolean hardExpired=grant!=null?grant.hardExpired(nowMs)
                        :nowMs-frame.created>=hard;
                boolean idleExpired=grant!=null?grant.idleExpired(nowMs,frame.lastUseful)
                        :usefulness&&nowMs-frame.lastUseful>=idle;
                // A revoked frame is also obsolete and is removed in this pass, so each revoked
                // frame is counted once.
                if(revoked)futureRevoked167++;
                if(!obsolete&&!hardExpired&&!idleExpired)continue;
                buffered-=frame.reserve;retire(sequence);it.remove();
                if(frame.configKeyGrant167!=null)futureBuffered167-=frame.reserve;
                if(obsolete){obsoleteFrames++;traceFrame(trace,Diagnostics.OBSOLETE,sequence,frame,nowMs);}
                else{expiredFrames++;if(usefulness){if(hardExpired)progressHardExpired++;
                    else progressIdleExpired++;}
                    traceFrame(trace,Diagnostics.EXPIRED,sequence,frame,nowMs,
                            hardExpired?hard:idle);}
            }
        }
        public synchronized int bufferedBytes(){return buffered;}
        /**
         * Forced removal to free space, counted with the expired frames but traced as EVICTED.
         */
        private void evict(int sequence,long nowMs,Diagnostics trace){
            Frame old=frames.remove(sequence);buffered-=old.reserve;retire(sequence);expiredFrames++;
            if(old.configKeyGrant167!=null)futureBuffered167-=old.reserve;
            traceFrame(trace,Diagnostics.EVICTED,sequence,old,nowMs);
        }
        /**
         * Uses the same order of precedence as expireInternal: the grant's limit, then hardMs for
         * useful frames, then the idle deadline.
         */
        private void traceFrame(Diagnostics trace,int disposition,int sequence,Frame frame,long nowMs){
            // Records the hard limit that applies to this frame.
            traceFrame(trace,disposition,sequence,frame,nowMs,frame.configKeyGrant167!=null?
                    frame.configKeyGrant167.hardMs:useful(sequence,frame)?
                        hardMs((frame.flags&1)!=0):legacyMs(frame.flags));
        }
        private void traceFrame(Diagnostics trace,int disposition,int sequence,Frame frame,
                                long nowMs,long hardLimitMs){
            if(trace!=null)trace.terminal(disposition,session,frame.type,frame.flags,sequence,frame.pts,
                    frame.payload.length,frame.blocks.length,frame.size,frame.created,nowMs,
                    hardLimitMs,frame.complete,frame.diagnosticData,frame.diagnosticParity,
                    frame.diagnosticRecovered);
        }
        /**
         * Remembers the 256 most recently retired sequences and drops the oldest insertion first.
         * Retiring a known sequence again does not refresh its position, and a sequence that falls
         * out of the set can open a new frame again.
         */
        private void retire(int sequence){retired.put(sequence,Boolean.TRUE);while(retired.size()>256){Iterator<Integer>it=retired.keySet().iterator();it.next();it.remove();}}

        void debugLossHook(DebugLossHook hook){}

        interface DebugLossHook { boolean drop(long session,int sequence,int index,long nowMs); }
    }
}
