/*
 * Takes AAC audio units tagged with an epoch and a sequence number, and plays them. Producers call
 * start, then beginEpoch, then offer; suspend, a newer beginEpoch or close discards whatever is
 * queued. All queue, configuration, flag and counter state is guarded by lock and shared with one
 * worker thread. The worker decodes with MediaCodec and writes PCM to an AudioTrack, timed by a
 * mapping from the video clock. It checks the epoch again at each step, and rebuilds or releases
 * the codec and track when the epoch changes, or when the receiver is suspended or closed.
 */
package com.evvevel.app;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.locks.LockSupport;

final class VideoFileAudioReceiver implements AutoCloseable {
    /**
     * The worker thread calls both methods; onReady fires only if the epoch is still current once
     * its decoder has started.
     */
    interface Listener { void onReady(long epoch); void onState(String state, String message); }
    /**
     * Called on the worker for each non-empty decoded buffer; a null result counts as clock
     * unknown.
     */
    interface VideoClock { Mapping mapSourceToLocal(long sourceNs); }
    /**
     * run uses a mapping only if observedLocalNs is not in the future, is no older than
     * maxClockAgeNs, and uncertaintyNs lies within 0..maxClockUncertaintyNs.
     */
    static final class Mapping { final long localPresentationNs; final long observedLocalNs; final long uncertaintyNs; Mapping(long localPresentationNs,long observedLocalNs,long uncertaintyNs){this.localPresentationNs=localPresentationNs;this.observedLocalNs=observedLocalNs;this.uncertaintyNs=uncertaintyNs;} }
    static final class Stats { final long offered,accepted,stale,overflow,decoded,output,late,clockUnknown,invalid,codecErrors; Stats(long offered,long accepted,long stale,long overflow,long decoded,long output,long late,long clockUnknown,long invalid,long codecErrors){this.offered=offered;this.accepted=accepted;this.stale=stale;this.overflow=overflow;this.decoded=decoded;this.output=output;this.late=late;this.clockUnknown=clockUnknown;this.invalid=invalid;this.codecErrors=codecErrors;}}
    /**
     * The CSD bytes are cloned, so the caller may reuse its array after beginEpoch.
     */
    private static final class Config { final long epoch; final int sampleRate, channels; final byte[] csd; Config(long e,int s,int c,byte[] d){epoch=e;sampleRate=s;channels=c;csd=d.clone();} }
    private static final class Unit { final long epoch,sourceNs; final byte[] bytes; Unit(long e,long s,byte[] b){epoch=e;sourceNs=s;bytes=b;} }
    private final VideoClock clock; private final Listener listener; private final int maxUnits, maxBytes; private final long outputLeadNs,maxLateNs,maxFutureNs,maxClockAgeNs,maxClockUncertaintyNs;
    private final boolean outputLeadMeasured;
    private final Object lock=new Object(); private final ArrayDeque<Unit> queue=new ArrayDeque<>(); private final Thread worker;
    /**
     * lastAcceptedSequence starts at -1 so that sequence 0 is accepted first, and each beginEpoch
     * resets it. lastState is read and written only by the worker.
     */
    private Config config; private long offered,accepted,stale,overflow,decoded,output,late,clockUnknown,invalid,codecErrors,lastAcceptedSequence=-1; private int queuedBytes; private boolean closed; private boolean suspended; private String lastState="";

    VideoFileAudioReceiver(VideoClock clock, Listener listener, int maxUnits,int maxBytes,long outputLeadNs,
                           boolean outputLeadMeasured,long maxLateNs,long maxFutureNs,long maxClockAgeNs,
                           long maxClockUncertaintyNs){
        // Caps the queue at 256 units and 4 MiB, and requires positive future and clock-age
        // windows.
        if(clock==null||listener==null||maxUnits<=0||maxUnits>256||maxBytes<=0||maxBytes>4_194_304||
                outputLeadNs<0||maxLateNs<0||maxFutureNs<=0||maxClockAgeNs<=0||maxClockUncertaintyNs<0)
            throw new IllegalArgumentException("invalid audio receiver configuration");
        this.clock=clock; this.listener=listener; this.maxUnits=maxUnits; this.maxBytes=maxBytes;
        this.outputLeadNs=outputLeadNs; this.maxLateNs=maxLateNs; this.maxFutureNs=maxFutureNs;
        this.outputLeadMeasured=outputLeadMeasured;this.maxClockAgeNs=maxClockAgeNs;
        this.maxClockUncertaintyNs=maxClockUncertaintyNs;
        // The thread is created here but runs only after start().
        worker=new Thread(this::run,"FlexGo-file-audio-receiver");
    }
    void start(){worker.start();}

    void beginEpoch(long epoch,int sampleRate,int channels,byte[] csd){
        if(epoch<=0||sampleRate<8_000||sampleRate>192_000||channels<1||channels>2||csd==null||csd.length==0||csd.length>128) throw new IllegalArgumentException("unsupported AAC configuration");
        synchronized(lock){
            // Epochs must strictly increase, so re-sending the current epoch throws; after close
            // the call is a silent no-op.
            if(closed) return; if(config!=null&&epoch<=config.epoch) throw new IllegalArgumentException("stale audio epoch");
            // Units still queued for the old epoch are counted as stale, not dropped silently.
            stale+=queue.size(); queue.clear(); queuedBytes=0; config=new Config(epoch,sampleRate,channels,csd);
            lastAcceptedSequence=-1; suspended=false; lock.notifyAll();
        }
        // The interrupt wakes the worker from a wait or park so it notices the new configuration;
        // run swallows the InterruptedException inside its loop.
        worker.interrupt();
    }
    void suspend(long epoch){
        synchronized(lock){
            // Applies only to the current epoch; the next beginEpoch clears suspended.
            if(closed||config==null||config.epoch!=epoch) return;
            suspended=true; stale+=queue.size(); queue.clear(); queuedBytes=0; lock.notifyAll();
        }
        worker.interrupt();
    }
    boolean offer(long epoch,long seq,long sourceNs,byte[] data){
        synchronized(lock){offered++;if(closed||suspended||config==null||config.epoch!=epoch){stale++;return false;}
            // seq must fit in an unsigned 32-bit value.
            if(seq<0||seq>0xffff_ffffL||sourceNs<=0||data==null||data.length==0||data.length>65_536){invalid++;return false;}
            // Duplicates and out-of-order units are rejected as stale, so a unit that arrives late
            // after a higher sequence is lost.
            if(seq<=lastAcceptedSequence){stale++;return false;}
            // Written as a subtraction so the sum cannot overflow: with maxBytes 1000 and 900
            // queued, a 200-byte unit fails because 200 > 100.
            if(queue.size()>=maxUnits||data.length>maxBytes-queuedBytes){overflow++;return false;}
            // The data is cloned so the caller may reuse its buffer.
            queue.addLast(new Unit(epoch,sourceNs,data.clone())); lastAcceptedSequence=seq; queuedBytes+=data.length;accepted++; lock.notifyAll();return true;}
    }
    Stats stats(){synchronized(lock){return new Stats(offered,accepted,stale,overflow,decoded,output,late,clockUnknown,invalid,codecErrors);}}
    private boolean current(long epoch){synchronized(lock){return !closed&&!suspended&&config!=null&&config.epoch==epoch;}}
    /**
     * A null result tells the worker to release the codec and track.
     */
    private Config configuration(){synchronized(lock){return closed||suspended?null:config;}}
    private Unit poll(long epoch){synchronized(lock){if(closed||suspended||config==null||config.epoch!=epoch) return null; Unit u=queue.pollFirst(); if(u!=null)queuedBytes-=u.bytes.length; return u;}}
    /**
     * Waits at most 10 ms; offer, beginEpoch, suspend and close wake it sooner through notifyAll.
     */
    private void waitForWork() throws InterruptedException{synchronized(lock){if(!closed)lock.wait(10);}}
    /**
     * Listener exceptions are swallowed so a faulty listener cannot end the worker.
     */
    private void state(String state,String message){if(!state.equals(lastState)){lastState=state;try{listener.onState(state,message);}catch(RuntimeException ignored){}}}
    // kind: 0 decoded, 1 output, 2 late, 3 clock unknown, 4 codec error
    private void count(int kind){synchronized(lock){if(kind==0)decoded++;else if(kind==1)output++;else if(kind==2)late++;else if(kind==3)clockUnknown++;else if(kind==4)codecErrors++;}}

    /**
     * The buffer is sized to the platform minimum, and the track starts playing at once.
     */
    private static AudioTrack track(int sampleRate,int channels,int encoding){
        int mask=channels==1?AudioFormat.CHANNEL_OUT_MONO:AudioFormat.CHANNEL_OUT_STEREO;
        int min=AudioTrack.getMinBufferSize(sampleRate,mask,encoding);
        if(min<=0) throw new IllegalStateException("audio output not supported");
        AudioFormat format=new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(mask).setEncoding(encoding).build();
        AudioAttributes attrs=new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
        AudioTrack t=new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(format).setTransferMode(AudioTrack.MODE_STREAM).setBufferSizeInBytes(min).build();
        if(t.getState()!=AudioTrack.STATE_INITIALIZED){t.release();throw new IllegalStateException("audio output unavailable");}
        t.play();return t;
    }

    /**
     * Any RuntimeException ends the loop, marks the receiver closed and drops the queue; finally
     * always releases the codec and track.
     */
    private void run(){
        // pending holds a polled unit that is waiting for a free codec input buffer.
        MediaCodec codec=null; AudioTrack track=null; MediaCodec.BufferInfo info=new MediaCodec.BufferInfo(); long codecEpoch=-1; Unit pending=null;
        try{
            while(true){
                try{
                Config now=configuration();
                // With no usable configuration, everything is torn down. closed is checked only
                // afterwards, so resources are freed before the worker returns.
                if(now==null){
                    if(codec!=null){try{codec.stop();}catch(RuntimeException ignored){}codec.release();codec=null;}
                    if(track!=null){try{track.pause();track.flush();}catch(RuntimeException ignored){}track.release();track=null;}
                    if(pending!=null){count(2);pending=null;}
                    synchronized(lock){if(closed)return;}
                    codecEpoch=-1; waitForWork(); continue;
                }
                // Changing epochs rebuilds the decoder. A pending unit from the old epoch counts
                // as stale, and clearing lastState makes READY report again.
                if(now.epoch!=codecEpoch){
                    if(codec!=null)try{codec.stop();}catch(RuntimeException ignored){}if(codec!=null){codec.release();codec=null;}
                    if(track!=null){try{track.pause();track.flush();}catch(RuntimeException ignored){}track.release();track=null;}
                    if(pending!=null){synchronized(lock){stale++;}pending=null;}
                    codecEpoch=now.epoch; lastState="";
                    // If setup fails, the epoch is suspended and its queue dropped, but only if no
                    // newer epoch has replaced it; the next beginEpoch retries.
                    try{MediaFormat f=MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,now.sampleRate,now.channels);f.setByteBuffer("csd-0",ByteBuffer.wrap(now.csd));codec=MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);codec.configure(f,null,null,0);codec.start();if(current(codecEpoch)){listener.onReady(codecEpoch);state("READY","音频已准备，播放同步为估计");}
                    }catch(IOException|RuntimeException e){count(4);state("UNSUPPORTED","设备不支持此音轨");if(codec!=null){try{codec.release();}catch(RuntimeException ignored){}codec=null;}synchronized(lock){if(config!=null&&config.epoch==codecEpoch){suspended=true;stale+=queue.size();queue.clear();queuedBytes=0;}}}
                }
                if(codec==null){waitForWork();continue;}
                if(pending==null)pending=poll(codecEpoch);
                if(pending!=null&&current(codecEpoch)){
                    // Timeout 0 never blocks; if no buffer is free, pending is kept for the next
                    // pass.
                    int in=codec.dequeueInputBuffer(0);
                    // Nanoseconds become microseconds, for example 2_000_000 ns becomes 2000 µs.
                    // An undersized buffer is returned to the codec empty, and the unit is
                    // dropped.
                    if(in>=0){ByteBuffer b=codec.getInputBuffer(in);if(b!=null&&b.capacity()>=pending.bytes.length){b.clear();b.put(pending.bytes);codec.queueInputBuffer(in,0,pending.bytes.length,pending.sourceNs/1000,0);}else{count(4);state("ERROR","音频解码缓冲区不足");codec.queueInputBuffer(in,0,0,0,0);}pending=null;}
                }else if(pending!=null){count(2);pending=null;}
                int out=codec.dequeueOutputBuffer(info,0);
                // The track is built only once the decoder reports its PCM format. Missing keys
                // fall back to the config or to 16-bit PCM, and an unsupported format throws,
                // which closes the receiver. continue skips the release because this index is not
                // a buffer.
                if(out==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){MediaFormat f=codec.getOutputFormat();int rate=f.containsKey(MediaFormat.KEY_SAMPLE_RATE)?f.getInteger(MediaFormat.KEY_SAMPLE_RATE):now.sampleRate;int channels=f.containsKey(MediaFormat.KEY_CHANNEL_COUNT)?f.getInteger(MediaFormat.KEY_CHANNEL_COUNT):now.channels;int enc=f.containsKey(MediaFormat.KEY_PCM_ENCODING)?f.getInteger(MediaFormat.KEY_PCM_ENCODING):AudioFormat.ENCODING_PCM_16BIT;if(channels<1||channels>2||(enc!=AudioFormat.ENCODING_PCM_16BIT&&enc!=AudioFormat.ENCODING_PCM_FLOAT))throw new IllegalStateException("unsupported PCM output");if(track!=null)track.release();track=track(rate,channels,enc);continue;}
                // Other negative codes mean no output is ready yet.
                if(out<0){waitForWork();continue;}
                // Each real output buffer counts as decoded, including empty ones.
                count(0);
                // multiplyExact throws on overflow, which closes the receiver. The audio is aimed
                // outputLeadNs early so it leaves the device on time. Example: with maxFutureNs
                // 500 ms and maxLateNs 40 ms, a delta of -50 ms drops the buffer as late, and
                // finally still releases it. The wait parks in slices of at most 10 ms and breaks
                // early on an interrupt that comes with an epoch change.
                try{if(info.size>0&&track!=null&&current(codecEpoch)){long src=Math.multiplyExact(info.presentationTimeUs,1_000L);long nowNs=System.nanoTime();Mapping map=clock.mapSourceToLocal(src);if(!outputLeadMeasured||map==null||map.localPresentationNs<=0||map.observedLocalNs<=0||map.observedLocalNs>nowNs||nowNs-map.observedLocalNs>maxClockAgeNs||map.uncertaintyNs<0||map.uncertaintyNs>maxClockUncertaintyNs){count(3);state("SYNC_UNKNOWN","等待画面或音频输出时钟");}else{state("PLAYING_ESTIMATED","音画同步为估计");long target=map.localPresentationNs-outputLeadNs;long delta=map.localPresentationNs-System.nanoTime();if(delta>maxFutureNs||delta<-maxLateNs){count(2);continue;}while(current(codecEpoch)&&System.nanoTime()<target){long remaining=target-System.nanoTime();LockSupport.parkNanos(Math.min(10_000_000L,remaining));if(Thread.interrupted()&&!current(codecEpoch))break;}
                play(codec,out,info,codecEpoch,track,map);}
                }else if(info.size>0)count(2);}finally{codec.releaseOutputBuffer(out,false);}
                }catch(InterruptedException ignored){}
            }
        }catch(RuntimeException e){count(4);state("ERROR","音频解码或播放失败");synchronized(lock){closed=true;stale+=queue.size();queue.clear();queuedBytes=0;}}
        finally{if(codec!=null){try{codec.stop();}catch(RuntimeException ignored){}codec.release();}if(track!=null){try{track.pause();try{track.flush();}catch(RuntimeException ignored){}}catch(RuntimeException ignored){}track.release();}}
    }
    /**
     * Writes without blocking and retries every 2 ms while the track is full. A buffer counts as
     * output only when it is written completely; a negative write result throws.
     */
    private void play(MediaCodec codec,int index,MediaCodec.BufferInfo info,long epoch,AudioTrack track,Mapping map){
        ByteBuffer buffer=codec.getOutputBuffer(index); if(buffer==null||!current(epoch))return;
        // Deadline example: a presentation time of 1_000_000_000 ns with maxLateNs 40_000_000
        // stops writing after local time 1_040_000_000 and counts the buffer late.
        buffer.position(info.offset);buffer.limit(info.offset+info.size);long end=map.localPresentationNs+maxLateNs;
        while(buffer.hasRemaining()&&current(epoch)){ if(System.nanoTime()>end){count(2);return;} int n=track.write(buffer,buffer.remaining(),AudioTrack.WRITE_NON_BLOCKING); if(n<0)throw new IllegalStateException("audio output write failed "+n); if(n==0)LockSupport.parkNanos(2_000_000L);}
        if(!buffer.hasRemaining())count(1);
    }
    /**
     * Does not join the worker; the worker releases the codec and track itself after it sees
     * closed.
     */
    @Override public void close(){synchronized(lock){closed=true;stale+=queue.size();queue.clear();queuedBytes=0;lock.notifyAll();}worker.interrupt();}
}
