/*
 * Hands a multicast socket's duplicated descriptor to a native receive call, copies each
 * datagram's payload and sender into the caller's DatagramPacket, and counts the outcome of every
 * receive call. Setup checks and loads a native library by SHA-256, duplicates the descriptor,
 * checks the native configuration and a startup clock sample, and writes begin.json into a new
 * per-nonce directory. Per datagram, a reader thread calls receiveInto, then javaReturned, then
 * admitted. witness matches the last admitted row against a feedback snapshot and keeps up to
 * CAPACITY rows. cancel or readerFinished queue one export thread, which restores and closes the
 * descriptor and writes CSV, sample and end.json files.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Debug;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sole-reader kernel receive witness. Ownership starts at JNI, not Java recvmsg. */
final class MediaKernelReceive153 {
  /**
   * CAPACITY caps the retained witness rows and WORDS is the width of a row in longs, so records
   * holds 4096*52 = 212,992 longs. CONTROL sizes both the control buffer and the raw sample. The
   * first NATIVE_WORDS meta longs (indices 0..27) are copied into each pending row.
   */
  static final int CAPACITY=4096, WORDS=52, CONTROL=256, NATIVE_WORDS=28;
  /**
   * nonce names the per-run output directory, path must resolve inside the app's files directory,
   * and sha must equal the lowercase hex SHA-256 of that file.
   */
  static final class Request { final String nonce,path,sha; Request(String nonce,String path,String sha){this.nonce=nonce;this.path=path;this.sha=sha;} }
  /**
   * lastStatus holds the state plus nonce (plus the done file after export), so callers can read
   * progress without an instance.
   */
  private static Request next; private static volatile String lastStatus="not-requested";
  /**
   * Process-wide record of the single native image that has been loaded; it is written only inside
   * the class-locked load.
   */
  private static String loadedPath, loadedSHA;
  static synchronized boolean stage(Intent i){return false;}
  static synchronized Request consume(){return null;}
  static MediaKernelReceive153 create(Context c,MulticastSocket s,Request r,String id){return null;}
  static String lastStatus(){return lastStatus;}
  private final Context context; private final Request request; private final String ownerClock;
  /**
   * payload's 1201 bytes match payload_limit and the bound checked in receiveInto. meta's 224
   * bytes are 28 native-order longs read through M, and a raw 4- or 16-byte sender address is read
   * from byte offset 192.
   */
  private final ByteBuffer payload=ByteBuffer.allocateDirect(1201),control=ByteBuffer.allocateDirect(CONTROL),meta=ByteBuffer.allocateDirect(224).order(ByteOrder.nativeOrder());
  /**
   * off starts as the full long range and is passed to KernelReceiveMath.intersect with every
   * clock sample; it is exported as clock_R_minus_M_lo/hi. bounds receives localDelay's lower and
   * upper results, hdr receives 12 parsed header fields, pending is the row being built, and last
   * is the latest admitted row, guarded by this.
   */
  private final LongBuffer M=meta.asLongBuffer(); private final long[]cfg=new long[24],off={Long.MIN_VALUE,Long.MAX_VALUE},bounds=new long[2],hdr=new long[12],pending=new long[WORDS],last=new long[WORDS],records=new long[CAPACITY*WORDS];
  /**
   * rawSample keeps the control bytes of the first matched admission. exportQueued lets at most
   * one export thread be queued at a time.
   */
  private final byte[]rawSample=new byte[CONTROL]; private final AtomicBoolean exportQueued=new AtomicBoolean();
  /**
   * These flags are volatile because the reader, cancel and export threads each read or set them.
   */
  private File dir; private JSONObject begin; private volatile boolean ready,closing,closed,clockBroken,readerStarted,readerDone,descriptorEverOwned,descriptorCloseReturned,descriptorCloseFailed;
  private volatile String state="INITIALIZING",error="none",exportError="none",doneFile="NOT_READY"; private volatile ParcelFileDescriptor fd; private InetAddress cachedAddress; private long cachedV4=Long.MIN_VALUE;
  /**
   * Counters are volatile but incremented with ++, so summary labels them a live nonatomic
   * snapshot until readerDone.
   */
  private volatile long calls,pollCalls,recvCalls,datagrams,bytes,timeouts,cancelledDatagrams,receiveErrors,nativeExceptions,deliveryErrors,copyBytes,javaReturns,originalAdmissions,admissionUnmatched,payloadTruncated,controlTruncated,overflowCmsgs,overflowAmbiguous,timestampMissing,timestampAmbiguous,cmsgMalformed,clockErrorSamples,clockUnknownSamples,knownLocalSamples,witnessRequests,witnessErrors;
  /**
   * overflowLast stays -1 until a datagram carries exactly one overflow cmsg, and -1 is exported
   * as JSON null.
   */
  private volatile long overflowLast=-1,witnessMatched,witnessUnknown,witnessNotRetained; private volatile int retained;
  /**
   * pendingReturned ties admitted to the javaReturned of the current receive. rawSampleRow stays
   * null until the first matched admission.
   */
  private long setupStart,setupCPU,setupEnd,setupCPUEnd,readerStart,readerCPU,readerEnd,readerCPUEnd,rawCopyBytes; private int readerTid=-1,readerEndTid=-1,rawSampleBytes; private long[]rawSampleRow,restoreFacts; private boolean pendingReturned;
  private String descriptorError="none";
  /**
   * cfg starts at -1 so closeOwnDescriptor skips restore unless configure wrote non-negative words
   * 2 and 5. last starts at -1 in every word until an admission overwrites words 0..47.
   */
  private MediaKernelReceive153(Context c,Request r,String id){context=c.getApplicationContext();request=r;ownerClock=id;Arrays.fill(cfg,-1);Arrays.fill(last,-1);}
  /**
   * Rejects a missing, writable or hash-mismatched file. A second request with the same hash
   * returns without reloading, and one with a different hash throws once any image is loaded. The
   * canonical path is what gets loaded and recorded.
   */
  private static synchronized void load(File f,String sha)throws Exception{if(!f.isFile()||f.canWrite()||!sha(f).equals(sha))throw new IOException("exact read-only native SHA required");if(loadedSHA!=null){if(!loadedSHA.equals(sha))throw new IOException("different native image already loaded; restart own process explicitly");return;}System.load(f.getCanonicalPath());loadedSHA=sha;loadedPath=f.getCanonicalPath();}
  /**
   * Hashes in 64 KiB chunks and emits two lowercase hex digits per byte, so the 32-byte digest
   * becomes 64 characters compared case-sensitively with Request.sha.
   */
  private static String sha(File f)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");byte[]b=new byte[65536];try(InputStream s=new FileInputStream(f)){for(int n;(n=s.read(b))>0;)d.update(b,0,n);}StringBuilder o=new StringBuilder();for(byte x:d.digest())o.append(String.format(Locale.ROOT,"%02x",x&255));return o.toString();}
  /**
   * The steps run in order and any throw stops them. The separator in the prefix check rejects
   * sibling directories whose names merely start with the files path. The nonce directory must be
   * newly created, so a reused nonce fails. configure's 192 bytes fill the 24 cfg longs. The clock
   * snapshot must fall within the Java before/after bracket. The 100 ms timeout is checked before
   * begin.json is written, so on failure no begin file exists. primitive_record_bytes is
   * (212,992+52+52+24+2+2+12)*8 = 1,705,088. On failure the descriptor is closed, but the timings
   * and lastStatus are still set.
   */
  private void initialize(MulticastSocket s){setupStart=System.nanoTime();setupCPU=Debug.threadCpuTimeNanos();try{if(Build.VERSION.SDK_INT<29)throw new IOException("API29 datagram descriptor dup required");File d=context.getFilesDir().getCanonicalFile(),n=new File(request.path).getCanonicalFile();if(!n.getPath().startsWith(d.getPath()+File.separator))throw new IOException("native path outside own files");File p=new File(d,"viewer-kernel153");if(!p.isDirectory()&&!p.mkdir())throw new IOException("observer parent mkdir");File nonceDir=new File(p,request.nonce);if(!nonceDir.mkdir())throw new IOException("fresh observer nonce directory required");dir=nonceDir;load(n,request.sha);fd=ParcelFileDescriptor.fromDatagramSocket(s);if(fd==null)throw new IOException("no own descriptor duplicate");descriptorEverOwned=true;ByteBuffer cfgOut=ByteBuffer.allocateDirect(192).order(ByteOrder.nativeOrder());configure(fd.getFd(),cfgOut);for(int i=0;i<cfg.length;i++)cfg[i]=cfgOut.getLong(i*8);if(cfg[0]!=0||cfg[3]!=0||cfg[6]!=0||cfg[8]!=0||cfg[10]!=1||cfg[12]!=1||cfg[16]!=2||cfg[18]!=0)throw new IOException("timestamp/overflow/socket identity not verified");ByteBuffer c=ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());long before=System.nanoTime();clockSnapshot(c);long after=System.nanoTime();long[]m=new long[]{c.getLong(0),c.getLong(8),c.getLong(16),c.getLong(24)};if(m[3]!=0||before>m[0]||m[2]>after||!KernelReceiveMath.intersect(m[0],m[1],m[2],off))throw new IOException("native/Java startup clock UNKNOWN");begin=new JSONObject().put("schema","evvevel-viewer-kernel153/1").put("nonce",request.nonce).put("owner_clock_id",ownerClock).put("pid",Process.myPid()).put("uid",Process.myUid()).put("package_uid",context.getApplicationInfo().uid).put("boot_id",boot()).put("library_path",loadedPath).put("library_requested_path",n.getPath()).put("library_sha256",loadedSHA).put("ABI",System.getProperty("os.arch")).put("native_order",ByteOrder.nativeOrder().toString()).put("socket_local",String.valueOf(s.getLocalSocketAddress())).put("SO_TIMEOUT",s.getSoTimeout()).put("RCVBUF",s.getReceiveBufferSize()).put("configuration",array(cfg)).put("startup_MRM",array(m)).put("startup_java_before",before).put("startup_java_after",after).put("same_socket","public PFD duplicate; sole existing Viewer reader; no bind/join/send/new socket").put("payload_limit",1201).put("selected_capacity",CAPACITY).put("record_words",WORDS).put("primitive_record_bytes",(records.length+pending.length+last.length+cfg.length+off.length+bounds.length+hdr.length)*8L).put("direct_capture_bytes",1201+CONTROL+NATIVE_WORDS*8).put("direct_setup_temporary_bytes",192+32).put("direct_close_temporary_bytes",32).put("raw_sample_bytes",CONTROL).put("allocation_scope","Known requested sizes; Java object/cleaner/driver memory unknown. Setup temporary direct-buffer lifetime depends on GC.").put("observation_scope","All native receive outcomes counted; selected existing-feedback witnesses retained. Not every datagram identity retained. Missing/unstable stays UNKNOWN; source path and AP not isolated.");if(s.getSoTimeout()!=100)throw new IOException("original100ms socket timeout required");write(new File(dir,"begin.json"),begin.toString());ready=true;state="READY_NATIVE_FIXED_FOR_CONNECTION";}catch(Throwable t){error=t.getClass().getSimpleName()+":"+t.getMessage();state="SETUP_FAILED_LEGACY_FIXED_FOR_CONNECTION";closeOwnDescriptor();}setupEnd=System.nanoTime();setupCPUEnd=Debug.threadCpuTimeNanos();lastStatus=state+":"+request.nonce;}
  /**
   * Shares the lock with cancel and readerFinished: a reader entering after close or a failed
   * setup gets false, and otherwise readerStarted makes export wait for readerFinished.
   */
  synchronized boolean readerEntering(){if(closing||closed||!ready)return false;readerStarted=true;readerStart=System.nanoTime();readerCPU=Debug.threadCpuTimeNanos();readerTid=Process.myTid();return true;}
  /**
   * A native throw leaves it unknown whether a datagram was consumed, so it is counted apart.
   * Every completed call adds its poll/recv syscall counts from words 26/27 and checks the clock
   * sample in words 15..18. Any failure latches clockBroken for the rest of the run.
   */
  void receiveInto(DatagramPacket p)throws IOException{if(closing||closed)throw new SocketException("observer connection closing");calls++;try{receive(fd.getFd(),payload,control,meta);}catch(Throwable t){nativeExceptions++;error="native-call-consumption-UNKNOWN:"+t.getClass().getSimpleName();throw new IOException(error,t);}pollCalls+=M.get(26);recvCalls+=M.get(27);if(M.get(18)!=0||!KernelReceiveMath.intersect(M.get(15),M.get(16),M.get(17),off)){clockBroken=true;clockErrorSamples++;}
    // Status 0 is a timeout and surfaces as SocketTimeoutException, or as SocketException once
    // closing. pendingReturned is cleared first, so a stale pending row can't be admitted after a
    // failed receive.
    long status=M.get(0);pendingReturned=false;if(status==0){timeouts++;if(closing)throw new SocketException("observer owner closed");throw new SocketTimeoutException("native100ms receive timeout");}
    // Any status other than 0 or 1 carries the errno in word 1. Byte totals clamp negative lengths
    // to 0.
    if(status!=1){receiveErrors++;error="recvmsg-errno:"+M.get(1);throw new SocketException(error);}datagrams++;bytes+=Math.max(0,M.get(2));
    // Bits 8 and 32 of word 3 are counted as control and payload truncation, matching Linux
    // MSG_CTRUNC and MSG_TRUNC. Word 8 is the timestamp count (0 missing, above 1 ambiguous). Word
    // 11 counts overflow cmsgs, and only a count of exactly one records word 12.
    if((M.get(3)&8)!=0)controlTruncated++;if((M.get(3)&32)!=0)payloadTruncated++;if(M.get(8)==0)timestampMissing++;else if(M.get(8)!=1)timestampAmbiguous++;if(M.get(20)!=0)cmsgMalformed++;if(M.get(11)>0){overflowCmsgs+=M.get(11);if(M.get(11)!=1)overflowAmbiguous++;else overflowLast=M.get(12);}
    // This is checked after counting because the kernel has already consumed the datagram; it is
    // counted as cancelled rather than delivered.
    if(closing){cancelledDatagrams++;throw new SocketException("owner closed after consumed datagram; no replay");}
    // n must fit both the 1201-byte buffer and the space after the packet offset; for example, a
    // 1500-byte array at offset 400 allows at most 1100 bytes.
    int n=(int)M.get(2);if(n<0||n>1201||n>p.getData().length-p.getOffset()){deliveryErrors++;throw new IOException("consumed payload outside original buffer");}
    // A non-negative word 7 is a packed IPv4 address whose bytes, most significant first, become
    // the octets, and the InetAddress is cached while the value repeats. Otherwise word 5 equal to
    // 2 selects 4 raw bytes, and any other value selects 16. Failures count as delivery errors and
    // are rethrown.
    try{((Buffer)payload).position(0);payload.get(p.getData(),p.getOffset(),n);copyBytes+=n;p.setLength(n);long packed=M.get(7);if(packed>=0){if(cachedAddress==null||cachedV4!=packed){cachedAddress=InetAddress.getByAddress(new byte[]{(byte)(packed>>>24),(byte)(packed>>>16),(byte)(packed>>>8),(byte)packed});cachedV4=packed;}p.setAddress(cachedAddress);}else{byte[]a=new byte[M.get(5)==2?4:16];((Buffer)meta).position(192);meta.get(a);p.setAddress(InetAddress.getByAddress(a));}p.setPort((int)M.get(6));}catch(IOException|RuntimeException e){deliveryErrors++;error="consumed-delivery:"+e.getClass().getSimpleName();throw e;}}
  /**
   * now must be the Java receive time that admitted later passes as rx. A local bound is attempted
   * only with a stable clock, no malformed or truncated control data, exactly one timestamp,
   * seconds above 0 and nanoseconds in [0,1e9). For example, 5 s and 250 ns give 5,000,000,250 ns,
   * and overflow makes the sample unknown.
   */
  void javaReturned(long now){javaReturns++;Arrays.fill(pending,0);for(int i=0;i<NATIVE_WORDS;i++)pending[i]=M.get(i);pending[28]=now;pending[29]=calls;pending[45]=clockBroken?0:1;pendingReturned=true;boolean known=!clockBroken&&M.get(18)==0&&M.get(20)==0&&(M.get(3)&8)==0&&M.get(8)==1&&M.get(9)>0&&M.get(10)>=0&&M.get(10)<1_000_000_000L;if(known)try{known=KernelReceiveMath.localDelay(Math.addExact(Math.multiplyExact(M.get(9),1_000_000_000L),M.get(10)),now,off[0],off[1],bounds);}catch(ArithmeticException e){known=false;}if(known){knownLocalSamples++;pending[42]=1;pending[43]=bounds[0];pending[44]=bounds[1];}else clockUnknownSamples++;}
  /**
   * Matches only when javaReturned ran for this receive, its now equals rx, and the header parses.
   * Words 0..47 are then published to last under the lock witness uses. The first match also
   * copies up to 256 control bytes, with word 4 clamped to 0..256.
   */
  void admitted(byte[]d,int s,int l,long rx){originalAdmissions++;if(!pendingReturned||pending[28]!=rx||!KernelReceiveMath.header(d,s,l,hdr)){admissionUnmatched++;return;}for(int i=0;i<12;i++)pending[i+30]=hdr[i];pending[46]=originalAdmissions;pending[47]=l;synchronized(this){System.arraycopy(pending,0,last,0,48);}if(rawSampleRow==null){rawSampleBytes=(int)Math.max(0,Math.min(CONTROL,M.get(4)));((Buffer)control).position(0);control.get(rawSample,0,rawSampleBytes);rawCopyBytes+=rawSampleBytes;rawSampleRow=pending.clone();}}
  /**
   * When the snapshot's identity fields match last, the row gains words 48..51 and is appended
   * while fewer than 4096 are kept; later matches are only counted. The status prefers
   * CLOCK_UNSTABLE over a local bound, which is preferred over TIMESTAMP_UNKNOWN.
   */
  JSONObject witness(FencedWireCounter.Snapshot s)throws Exception{long[]row=null;boolean known=false;String why="NO_MATCHED_HEADER";synchronized(this){if(closing||closed)why="OBSERVER_CLOSED_NO_NEW_RECORD";else{witnessRequests++;if(s==null||!s.packetKnown||s.domain==null||!KernelReceiveMath.same(last,s.domain.sourceSession,s.domain.epoch,s.lastType,s.lastSequence,s.lastBlock,s.lastIndex,s.lastReceivedNs))witnessUnknown++;else{row=last.clone();row[48]=s.domain.contextToken;row[49]=s.domain.originToken;row[50]=s.domain.sequenceFloor;row[51]=witnessRequests;witnessMatched++;if(retained<CAPACITY){System.arraycopy(row,0,records,retained*WORDS,WORDS);retained++;}else witnessNotRetained++;why=clockBroken?"CLOCK_UNSTABLE":row[42]==1?"OBSERVED_LOCAL_KERNEL_BOUND":"TIMESTAMP_UNKNOWN";}}}
    // known rechecks clockBroken outside the lock, and the delay bounds are emitted only when
    // known, otherwise as JSON null.
    known=row!=null&&!clockBroken&&row[42]==1;JSONObject out=new JSONObject().put("version",1).put("observer_nonce",request.nonce).put("owner_clock_id",ownerClock).put("known",known).put("status",why).put("clock_stable_so_far",!clockBroken);if(row!=null)out.put("source_session",row[30]).put("epoch",row[31]).put("type",row[32]).put("sequence",row[33]).put("block",row[34]).put("index",row[35]).put("received_ns",row[28]).put("kernel_to_java_lower_ns",known?row[43]:JSONObject.NULL).put("kernel_to_java_upper_ns",known?row[44]:JSONObject.NULL);return out;}
  /**
   * After close, failures are no longer counted as witness errors but still replace error.
   */
  synchronized void observationFailure(Throwable t){if(!closing&&!closed)witnessErrors++;error="observation:"+t.getClass().getSimpleName();}
  /**
   * Exports now only if no reader is running; otherwise readerFinished queues the export.
   */
  synchronized void cancel(){closing=true;if(!readerStarted||readerDone)queueExport();}
  /**
   * Setting closing here stops further witness records; end timings are taken only if
   * readerEntering succeeded.
   */
  synchronized void readerFinished(){closing=true;if(readerStarted){readerEnd=System.nanoTime();readerCPUEnd=Debug.threadCpuTimeNanos();readerEndTid=Process.myTid();}readerDone=true;queueExport();}
  /**
   * If the thread can't start, the descriptor is closed inline and the instance marked closed
   * without writing any files.
   */
  private void queueExport(){if(exportQueued.compareAndSet(false,true))try{new Thread(this::closeAndExport,"flexgo-viewer-kernel153-export").start();}catch(RuntimeException|OutOfMemoryError t){exportError="export-thread:"+t.getClass().getSimpleName();closeOwnDescriptor();closed=true;state="EXPORT_THREAD_FAILED";lastStatus=state+":"+request.nonce;}}
  /**
   * Restore uses the original values from cfg words 2 and 5. A restore failure is recorded but the
   * close is still attempted, and fd is nulled either way, so a second call returns at once.
   */
  private void closeOwnDescriptor(){if(fd==null)return;try{if(cfg[2]>=0&&cfg[5]>=0){ByteBuffer r=ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());restore(fd.getFd(),(int)cfg[2],(int)cfg[5],r);restoreFacts=new long[]{r.getLong(0),r.getLong(8),r.getLong(16),r.getLong(24)};}}catch(Throwable t){descriptorError="restore:"+t.getClass().getSimpleName();}try{fd.close();descriptorCloseReturned=true;}catch(IOException e){descriptorCloseFailed=true;descriptorError+=";close:"+e.getClass().getSimpleName();}fd=null;}
  /**
   * If a reader is still running, the export clears exportQueued so readerFinished can queue it
   * again. The descriptor closes before any file writes. checkError runs after flush and after
   * close because PrintWriter reports write failures only there. DONE is written after end.json,
   * so its presence marks a finished export. On failure, lastStatus ends with NOT_READY.
   */
  private void closeAndExport(){synchronized(this){if(readerStarted&&!readerDone){exportQueued.set(false);return;}state="CLOSING_COLD_EXPORT";}long end=System.nanoTime(),cpu=Debug.threadCpuTimeNanos();closeOwnDescriptor();closed=true;try{if(dir==null)throw new IOException("no observer directory");PrintWriter w=new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(dir,"witnesses.csv")),StandardCharsets.UTF_8));try(PrintWriter open=w){for(int i=0;i<WORDS;i++)open.print((i==0?"":",")+"v"+i);open.println();for(int r=0;r<retained;r++){for(int i=0;i<WORDS;i++)open.print((i==0?"":",")+records[r*WORDS+i]);open.println();}open.flush();if(open.checkError())throw new IOException("witness CSV write");}if(w.checkError())throw new IOException("witness CSV close");if(rawSampleRow!=null){try(OutputStream o=new FileOutputStream(new File(dir,"first-admitted-cmsg.bin"))){o.write(rawSample,0,rawSampleBytes);}write(new File(dir,"first-admitted-row.json"),array(rawSampleRow).toString());}JSONObject e=summary().put("schema","evvevel-viewer-kernel153-end/1").put("begin_written",begin!=null).put("configuration",array(cfg)).put("requested_library",request.path).put("requested_sha256",request.sha).put("pid",Process.myPid()).put("uid",Process.myUid()).put("boot_id",boot()).put("restore_requests",restoreFacts==null?JSONObject.NULL:array(restoreFacts)).put("descriptor_error",descriptorError).put("native_payload_copy_bytes",copyBytes).put("raw_sample_copy_bytes",rawCopyBytes).put("logical_primitive_snapshot_bytes",javaReturns*NATIVE_WORDS*8L+(originalAdmissions-admissionUnmatched)*48*8L+witnessMatched*WORDS*8L+retained*WORDS*8L+(rawSampleRow==null?0:WORDS*8L)).put("copy_scope","Logical copied/stored primitive bytes; not measured CPU/GPU/DRAM traffic. Arrays.fill/JSON/socket/native kernel copies add work.").put("setup_wall_ns",setupEnd-setupStart).put("setup_cpu_ns",setupCPUEnd-setupCPU).put("reader_start_ns",readerStart).put("reader_end_ns",readerEnd).put("reader_cpu_ns",readerStarted?readerCPUEnd-readerCPU:JSONObject.NULL).put("reader_tid",readerTid).put("reader_end_tid",readerEndTid).put("export_wall_until_summary_ns",System.nanoTime()-end).put("export_cpu_until_summary_ns",Debug.threadCpuTimeNanos()-cpu).put("clock_R_minus_M_lo",off[0]).put("clock_R_minus_M_hi",off[1]).put("final_clock_scope","clock_broken invalidates all retained local bounds in cold analysis; hidden jumps remain possible").put("record_columns","v0..27 native149-layout plus poll_count/recv_count;28Java;29callSerial;30session;31epoch;32type;33frameSequence;34block;35index;36PTS;37total;38blocks;39k;40r;41shardBytes;42localKnown;43localLo;44localHi;45clockStableSoFar;46admissionSerial;47datagramBytes;48context;49origin;50floor;51witnessSerial").put("limits","Selected feedback witnesses only. All receive outcomes counted. No second reader/socket, source ERRQUEUE or software timestamp airtime claim. Observer CPU/copy/kernel-cmsg/feedback/export costs included, not zero. No optical/full-scene acceptance.");write(new File(dir,"end.json"),e.toString());write(new File(dir,"DONE"),"CLOSED");doneFile=new File(dir,"end.json").getPath();state="CLOSED_EXPORTED";}catch(Exception x){exportError=x.getClass().getSimpleName()+":"+x.getMessage();state="EXPORT_FAILED";}lastStatus=state+":"+request.nonce+":"+doneFile;}
  /**
   * The denominator is closed when every call is a datagram, timeout, receive error or native
   * exception; delivery errors and cancelled datagrams are already included in datagrams.
   */
  JSONObject summary()throws Exception{return new JSONObject().put("nonce",request.nonce).put("owner_clock_id",ownerClock).put("state",state).put("error",error).put("export_error",exportError).put("ready_native",ready).put("closing",closing).put("reader_started",readerStarted).put("reader_done",readerDone).put("own_dup_ever_created",descriptorEverOwned).put("own_dup_close_returned",descriptorCloseReturned).put("own_dup_close_state",!descriptorEverOwned?"NOT_CREATED":descriptorCloseReturned?"RETURNED_SUCCESS":descriptorCloseFailed?"UNKNOWN_CLOSE_ERROR":"OPEN_OR_NOT_YET_CLOSED").put("counter_scope",readerDone?"CLOSED_READER_AND_SELECTED_RECORD_COUNTS":"LIVE_NONATOMIC_DIAGNOSTIC_SNAPSHOT").put("calls",calls).put("native_datagrams",datagrams).put("native_bytes",bytes).put("timeouts",timeouts).put("receive_errors",receiveErrors).put("native_call_exceptions_consumption_UNKNOWN",nativeExceptions).put("consumed_delivery_errors",deliveryErrors).put("owner_cancelled_consumed_datagrams_no_replay",cancelledDatagrams).put("receive_call_denominator_closed",calls==datagrams+timeouts+receiveErrors+nativeExceptions).put("poll_syscalls",pollCalls).put("recv_syscalls",recvCalls).put("java_returns",javaReturns).put("original_header_admissions",originalAdmissions).put("unmatched_admission",admissionUnmatched).put("java_returns_without_original_header_admission",javaReturns-originalAdmissions).put("timestamp_missing",timestampMissing).put("timestamp_ambiguous",timestampAmbiguous).put("cmsg_malformed",cmsgMalformed).put("control_truncated",controlTruncated).put("payload_truncated",payloadTruncated).put("OVFL_cmsg_count",overflowCmsgs).put("OVFL_ambiguous",overflowAmbiguous).put("OVFL_last_raw_u32",overflowLast<0?JSONObject.NULL:overflowLast).put("clock_error_samples",clockErrorSamples).put("clock_broken",clockBroken).put("local_known_at_observation_samples",knownLocalSamples).put("local_unknown_at_observation_samples",clockUnknownSamples).put("witness_requests",witnessRequests).put("witness_matched",witnessMatched).put("witness_unknown",witnessUnknown).put("witness_errors",witnessErrors).put("witness_retained",retained).put("witness_not_retained",witnessNotRetained).put("done_file",doneFile);}
  /**
   * Returns UNKNOWN on any read failure.
   */
  private static String boot(){try(BufferedReader r=new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))){return r.readLine();}catch(Exception e){return "UNKNOWN";}}
  /**
   * Overwrites the file and appends one newline.
   */
  private static void write(File f,String v)throws Exception{try(OutputStream o=new FileOutputStream(f)){o.write((v+"\n").getBytes(StandardCharsets.UTF_8));}}
  private static JSONArray array(long[]a){JSONArray r=new JSONArray();for(long v:a)r.put(v);return r;}
  /**
   * All buffers passed must be direct: 32 bytes for clockSnapshot and restore, 192 for configure,
   * and 224 for receive's meta.
   */
  private static native void clockSnapshot(ByteBuffer o);private static native void configure(int fd,ByteBuffer o);private static native void receive(int fd,ByteBuffer d,ByteBuffer c,ByteBuffer m);private static native void restore(int fd,int flags,int flags2,ByteBuffer o);
}
