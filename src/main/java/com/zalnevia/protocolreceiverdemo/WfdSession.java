package com.zalnevia.protocolreceiverdemo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Serves one RTSP control connection from its own thread and plays the RTP stream through an
 * ExoPlayer that is only touched on the main looper.
 */
final class WfdSession implements AutoCloseable {
    private static final String TAG="ProtocolDemo";
    private final Handler main=new Handler(Looper.getMainLooper());
    private final AtomicInteger requestSequence=new AtomicInteger();
    private final Runnable checkPicture=this::checkPicture;
    private final Context context;
    private final Socket control;
    private final ProtocolRuntime.Channel channel;
    private final Sessions gate;
    private final String peer;
    private final Consumer<String> status;
    private final Runnable ended;
    private final String videoFormats,audioFormats;
    private volatile boolean closed;
    private boolean claimed;
    private String session, presentation, selectedAudio;
    private volatile WfdRtpInput liveInput;
    private volatile DatagramSocket media;
    private ExoPlayer player;
    private boolean muted=true;
    private boolean audioSampleReceived;
    private int setupSequence, playSequence;
    private volatile int keyRequestSequence;
    private volatile boolean keyRequestRejected;
    private long lastVideoAt, lastReadAt, previousVideo, previousRead, lastFrameAt, lastKeyRequestAt, previousFrames, previousGaps;
    private boolean waitingForKey;

    WfdSession(Context context,Socket control,ProtocolRuntime.Channel channel,
               Consumer<String> status,Runnable ended){
        this.context=context;
        this.control=control;
        this.channel=channel;
        gate=channel.gate;
        peer=control.getInetAddress().getHostAddress();
        this.status=status;
        this.ended=ended;
        videoFormats=WfdFormats.video(context);
        audioFormats=WfdFormats.audio();
    }

    void start(){
        new Thread(this::run,"Muplex WFD RTSP").start();
    }

    private void run(){
        try{
            try(Socket socket=control;
                DatagramSocket rtp=rtpSocket(socket.getLocalAddress())){
                media=rtp;
                // close() may already have run before media was set; checking the flag after
                // publishing the socket means close() either sees and closes it or this thread
                // stops here.
                if(closed)return;
                socket.setSoTimeout(45_000);
                socket.setTcpNoDelay(true);
                rtp.setReceiveBufferSize(1_048_576);
                rtp.setSoTimeout(12_000);
                Log.i(TAG,"MIRACAST_RTSP_CONNECTED peer="+socket.getInetAddress());
                status.accept("RTSP 已连接，等待媒体协商");
                receive(socket,rtp);
            }
        }catch(IOException | RuntimeException e){
            if(!closed){
                Log.w(TAG,"MIRACAST_RTSP_FAILURE",e);
                status.accept("RTSP 已结束 "+e.getMessage());
            }
        }finally{
            closed=true;
            WfdRtpInput input=liveInput;
            if(input!=null)input.close();
            main.post(()->{
                releasePlayer();
                if(claimed)gate.release(Sessions.Kind.MIRACAST,peer);
                ended.run();
            });
        }
    }

    // RTP expects an even port; try the even neighbour when the first bind lands on an odd one.
    private static DatagramSocket rtpSocket(InetAddress address)throws IOException{
        DatagramSocket first=new DatagramSocket(new InetSocketAddress(address,0));
        // Even port is used as is; otherwise the port one below is tried, e.g. 50001 becomes
        // 50000, and the odd socket is kept if that bind fails.
        if((first.getLocalPort()&1)==0)return first;
        try{
            DatagramSocket aligned=new DatagramSocket(new InetSocketAddress(address,first.getLocalPort()-1));
            first.close();
            return aligned;
        }catch(SocketException ignored){
            return first;
        }
    }

    private void receive(Socket socket,DatagramSocket rtp)throws IOException{
        DataInputStream input=new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        while(!closed){
            String start=readLine(input);
            Map<String,String> headers=new HashMap<>();
            int count=0;
            // At most 32 header lines of at most 4096 bytes each bound what one message can make
            // this thread hold.
            for(String line;!(line=readLine(input)).isEmpty();){
                if(++count>32)throw new IOException("RTSP 请求头过长");
                addField(headers,line);
            }
            // A non-numeric Content-Length or CSeq throws NumberFormatException, which run()
            // catches as a RuntimeException and ends the session.
            int length=Integer.parseInt(headers.getOrDefault("content-length","0"));
            if(length<0||length>32768)throw new IOException("RTSP 参数长度无效");
            byte[] body=new byte[length];
            input.readFully(body);
            int cseq=Integer.parseInt(headers.getOrDefault("cseq","0"));
            String method=start.split(" ",2)[0];
            Log.i(TAG,"MIRACAST_RTSP "+method+" cseq="+cseq);
            // Responses start with the version token, requests with the method name.
            if(method.equals("RTSP/1.0")){
                handleResponse(socket,rtp,start,headers,cseq);
            }else if(!handleRequest(socket,rtp,method,new String(body,StandardCharsets.US_ASCII),cseq)){
                return;
            }
        }
    }

    private boolean handleRequest(Socket socket,DatagramSocket rtp,String method,String body,int cseq)throws IOException{
        switch(method){
            case "OPTIONS"->{
                reply(socket,cseq,200,"Public: org.wfa.wfd1.0, GET_PARAMETER, SET_PARAMETER\r\n","");
                // After answering the source's OPTIONS, the sink sends its own, numbered from the
                // shared request counter.
                send(socket,"OPTIONS * RTSP/1.0\r\nCSeq: "+requestSequence.incrementAndGet()+
                        "\r\nRequire: org.wfa.wfd1.0\r\n\r\n");
            }
            case "GET_PARAMETER"->{
                if(!body.isEmpty())Log.i(TAG,"MIRACAST_QUERY "+body.trim().replace("\r\n"," "));
                String response=capabilities(body,rtp.getLocalPort());
                if(!response.isEmpty())Log.i(TAG,"MIRACAST_CAPABILITIES "+response.trim().replace("\r\n"," | "));
                reply(socket,cseq,200,"",response);
            }
            case "SET_PARAMETER"->{
                Map<String,String> fields=new HashMap<>();
                for(String line:body.split("\\r?\\n"))addField(fields,line);
                if(fields.containsKey("wfd_audio_codecs")){
                    selectedAudio=fields.get("wfd_audio_codecs");
                    Log.i(TAG,"MIRACAST_AUDIO "+selectedAudio);
                }
                // Any protection value other than "none" is refused with 451 and ends the session.
                if(!"none".equalsIgnoreCase(fields.getOrDefault("wfd_content_protection","none"))){
                    reply(socket,cseq,451,"","");
                    throw new IOException("源要求内容保护");
                }
                if(fields.containsKey("wfd_presentation_url")){
                    presentation=fields.get("wfd_presentation_url").split("\\s+",2)[0];
                    if(!presentation.startsWith("rtsp://")||presentation.length()>1024)
                        throw new IOException("播放地址无效");
                }
                String trigger=fields.getOrDefault("wfd_trigger_method","");
                // The gate is claimed before replying 200 so a busy receiver answers 453 instead
                // of accepting a setup it cannot serve.
                if("SETUP".equals(trigger)){
                    if(!gate.claim(Sessions.Kind.MIRACAST,peer)){
                        reply(socket,cseq,453,"","");
                        return false;
                    }
                    claimed=true;
                }
                reply(socket,cseq,200,"","");
                if("SETUP".equals(trigger)){
                    if(presentation==null)throw new IOException("源未提供播放地址");
                    setupSequence=requestSequence.incrementAndGet();
                    request(socket,"SETUP",setupSequence,
                            "Transport: RTP/AVP/UDP;unicast;client_port="+rtp.getLocalPort()+"\r\n");
                }else if("TEARDOWN".equals(trigger)){
                    if(session!=null)request(socket,"TEARDOWN",requestSequence.incrementAndGet(),
                            "Session: "+session+"\r\n");
                    return false;
                }
            }
            case "TEARDOWN"->{
                reply(socket,cseq,200,"","");
                return false;
            }
            default->reply(socket,cseq,405,"","");
        }
        return true;
    }

    private void handleResponse(Socket socket,DatagramSocket rtp,String start,
                                Map<String,String> headers,int cseq)throws IOException{
        // CSeq 0 means the header was absent; setupSequence and playSequence are still 0 until
        // sent, so the guard keeps a missing CSeq from matching them.
        if(cseq!=0&&(cseq==setupSequence||cseq==playSequence)&&!start.startsWith("RTSP/1.0 200 "))
            throw new IOException(start);
        if(cseq!=0&&cseq==setupSequence){
            session=headers.getOrDefault("session","").split(";",2)[0];
            if(session.isEmpty())throw new IOException("源未返回 RTSP 会话");
            // Once the stream is set up the RTP socket blocks without a timeout.
            rtp.setSoTimeout(0);
            liveInput=new WfdRtpInput(rtp,socket.getInetAddress());
            playSequence=requestSequence.incrementAndGet();
            request(socket,"PLAY",playSequence,"Session: "+session+"\r\n");
        }else if(cseq!=0&&cseq==playSequence){
            // The 45 s control timeout only covers negotiation; during playback the source may
            // stay silent on the control channel.
            socket.setSoTimeout(0);
            Log.i(TAG,"MIRACAST_PLAY rtp_port="+rtp.getLocalPort());
            main.post(this::play);
        }else if(cseq!=0&&cseq==keyRequestSequence){
            // Only 405, 451 or 501 stop further key-frame requests; any other status leaves them
            // enabled.
            keyRequestRejected=start.startsWith("RTSP/1.0 405")||start.startsWith("RTSP/1.0 451")||
                    start.startsWith("RTSP/1.0 501");
            Log.i(TAG,"MIRACAST_IDR_RESPONSE "+start);
        }
    }

    /**
     * Names are lower-cased and values trimmed; lines without a colon or starting with one are
     * dropped, and a repeated name keeps the last value.
     */
    private static void addField(Map<String,String> fields,String line){
        int separator=line.indexOf(':');
        if(separator>0)fields.put(line.substring(0,separator).trim().toLowerCase(Locale.ROOT),
                line.substring(separator+1).trim());
    }

    private String capabilities(String body,int port){
        StringBuilder response=new StringBuilder();
        for(String line:body.split("\\r?\\n")){
            String parameter=line.trim();
            // Only names shaped like wfd_ parameters are answered; unknown ones are left out, so
            // the response can be empty.
            if(!parameter.matches("wfd_[a-z0-9_]+"))continue;
            String value=switch(parameter){
                case "wfd_audio_codecs"->audioFormats;
                case "wfd_video_formats"->videoFormats;
                case "wfd_3d_video_formats","wfd_standby_resume_capability","wfd_display_edid",
                        "wfd_coupled_sink","wfd_content_protection","wfd_uibc_capability","wfd_i2c" -> "none";
                case "wfd_client_rtp_ports"->"RTP/AVP/UDP;unicast "+port+" 0 mode=play";
                case "wfd_connector_type"->"07";
                case "wfd_idr_request_capability"->"1";
                default->null;
            };
            if(value!=null)response.append(parameter).append(": ").append(value).append("\r\n");
        }
        return response.toString();
    }

    private void request(Socket socket,String method,int cseq,String headers)throws IOException{
        send(socket,method+" "+presentation+" RTSP/1.0\r\nCSeq: "+cseq+"\r\n"+headers+"\r\n");
    }

    private static void reply(Socket socket,int cseq,int status,String headers,String body)throws IOException{
        // body.length() is a valid byte count only because the body is sent as US-ASCII.
        String contentType=body.isEmpty()?"":"Content-Type: text/parameters\r\nContent-Length: "+body.length()+"\r\n";
        send(socket,"RTSP/1.0 "+status+(status==200?" OK":" Rejected")+"\r\nCSeq: "+cseq+"\r\n"+
                headers+contentType+"\r\n"+body);
    }

    private static void send(Socket socket,String payload)throws IOException{
        // Key-frame requests write from their own threads, so whole messages are serialised on the
        // socket to keep them from interleaving.
        synchronized(socket){
            socket.getOutputStream().write(payload.getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static String readLine(InputStream input)throws IOException{
        ByteArrayOutputStream line=new ByteArrayOutputStream();
        for(int value;(value=input.read())!=-1;){
            // CR is dropped and LF ends the line, so both CRLF and bare LF line endings are
            // accepted.
            if(value=='\n')return line.toString(StandardCharsets.US_ASCII.name());
            if(value!='\r')line.write(value);
            if(line.size()>4096)throw new IOException("RTSP 行过长");
        }
        throw new EOFException("发送端已关闭");
    }

    private void play(){
        WfdRtpInput input=liveInput;
        // Safe to call repeatedly; it returns while a player exists or before SETUP has created
        // the input.
        if(closed||input==null||player!=null)return;
        ExoPlayer current=new ExoPlayer.Builder(context)
                .setLoadControl(new DefaultLoadControl.Builder().setBufferDurationsMs(500,2_500,0,0).build())
                .build();
        player=current;
        VideoOutput output=channel.output();
        current.setVideoSurface(output.surface());
        updateAudio();
        current.addListener(new Player.Listener(){
            @Override public void onTracksChanged(Tracks tracks){
                for(Tracks.Group group:tracks.getGroups())
                    if(group.length!=0)Log.i(TAG,"MIRACAST_TRACK "+group.getTrackFormat(0).sampleMimeType);
            }
            @Override public void onVideoSizeChanged(VideoSize size){
                output.size(Math.round(size.width*size.pixelWidthHeightRatio),size.height);
            }
            @Override public void onRenderedFirstFrame(){Log.i(TAG,"MIRACAST_DECODE_FIRST_FRAME");}
            @Override public void onPlayerError(PlaybackException error){
                // The player==current check ignores errors reported by a player that has already
                // been replaced or released.
                if(!closed&&player==current){
                    Log.w(TAG,"MIRACAST_PLAYER_ERROR",error);
                    status.accept("媒体连接中断，正在等待重新连接");
                    close();
                }
            }
        });
        String codec=selectedAudio;
        // The audio track stays disabled until the extractor reports its first sample, which
        // re-enables it on the main thread.
        ExtractorsFactory factory=()->new Extractor[]{WfdPcmReader.extractor(codec,()->main.post(()->{
            if(!closed&&player==current){audioSampleReceived=true;updateAudio();}
        }),input)};
        ProgressiveMediaSource.Factory source=new ProgressiveMediaSource.Factory(input::reader,factory);
        source.setContinueLoadingCheckIntervalBytes(16_384);
        current.setMediaSource(source.createMediaSource(MediaItem.fromUri("wfd://group/live.ts")));
        current.setPlayWhenReady(true);
        current.prepare();
        // Baselines are reset so the first check compares against the state at start, not a
        // previous player's counters.
        lastReadAt=lastFrameAt=SystemClock.elapsedRealtime();
        previousFrames=output.decoderFrames();previousRead=input.consumed;previousVideo=input.videoPacketsStarted;previousGaps=input.videoGaps();waitingForKey=false;
        main.postDelayed(checkPicture,300);
    }

    /**
     * Polled every 300 ms. "reading" means a video packet started within 900 ms; "recovering"
     * means a key frame was requested and no frame has decoded yet within 2.4 s; either with no
     * new frame for 600 ms is suspicious.
     */
    private void checkPicture(){
        WfdRtpInput input=liveInput;
        if(closed||input==null||player==null)return;
        long now=SystemClock.elapsedRealtime();
        long frames=channel.output().decoderFrames();
        long video=input.videoPacketsStarted;
        long read=input.consumed;
        long gaps=input.videoGaps();
        if(video!=previousVideo)lastVideoAt=now;
        if(read!=previousRead)lastReadAt=now;
        if(frames!=previousFrames){lastFrameAt=now;waitingForKey=false;}
        boolean gapIncreased=gaps!=previousGaps;
        previousVideo=video;previousRead=read;previousFrames=frames;previousGaps=gaps;
        long sinceFrame=now-lastFrameAt;
        boolean reading=now-lastVideoAt<=900&&video!=0;
        boolean recovering=waitingForKey&&frames==0&&sinceFrame<=2_400;
        boolean suspicious=(reading||recovering)&&sinceFrame>=600;
        // Restarts when reads stalled at least 450 ms with packets waiting while the player
        // buffers, or when a requested key frame has not produced a picture within 2 s.
        if((suspicious&&now-lastReadAt>=450&&input.hasUnreadPackets()&&player.getPlaybackState()==Player.STATE_BUFFERING)||
                (suspicious&&waitingForKey&&sinceFrame>=2_000)){
            Log.i(TAG,"MIRACAST_LIVE_EDGE frames="+frames+" rtp="+input.received+
                    " read="+read+" gaps="+gaps+" buffered_ms="+player.getTotalBufferedDuration());
            // The input jumps to the live edge before the player is rebuilt; play() schedules its
            // own check, hence the return instead of rescheduling here.
            input.restartAtLiveEdge();
            releasePlayer();
            audioSampleReceived=false;
            play();
            requestKeyFrame();
            return;
        }
        // Key-frame requests are spaced at least 900 ms apart.
        if((gapIncreased||suspicious)&&now-lastKeyRequestAt>=900){
            if(suspicious)waitingForKey=true;
            requestKeyFrame();
        }
        main.postDelayed(checkPicture,300);
    }

    private void requestKeyFrame(){
        // The timestamp is updated even when requests are disabled, so the 900 ms spacing still
        // applies.
        lastKeyRequestAt=SystemClock.elapsedRealtime();
        if(keyRequestRejected||closed)return;
        // The socket write runs off the main thread so polling never blocks on the network.
        new Thread(()->{
            if(closed)return;
            int cseq=requestSequence.incrementAndGet();
            keyRequestSequence=cseq;
            String parameter="wfd_idr_request\r\n";
            try{
                send(control,"SET_PARAMETER "+presentation+" RTSP/1.0\r\nCSeq: "+cseq+"\r\nSession: "+
                        session+"\r\nContent-Type: text/parameters\r\nContent-Length: "+parameter.length()+
                        "\r\n\r\n"+parameter);
                Log.i(TAG,"MIRACAST_IDR_REQUEST cseq="+cseq);
            }catch(IOException e){
                if(!closed)Log.i(TAG,"MIRACAST_IDR_UNAVAILABLE "+e.getMessage());
            }
        },"Muplex WFD key frame").start();
    }

    void setMuted(boolean muted){this.muted=muted;updateAudio();}

    private void updateAudio(){
        ExoPlayer current=player;
        if(current==null)return;
        current.setVolume(muted?0:1);
        // Audio is disabled while muted or until the first audio sample arrives.
        current.setTrackSelectionParameters(current.getTrackSelectionParameters()
                .buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO,muted||!audioSampleReceived)
                .build());
    }

    private void releasePlayer(){
        main.removeCallbacks(checkPicture);
        ExoPlayer current=player;
        if(current==null)return;
        player=null;
        current.release();
    }

    @Override
    public void close(){
        // Setting the flag first keeps the reader thread from logging the failure caused by
        // closing its own sockets.
        closed=true;
        WfdRtpInput input=liveInput;
        if(input!=null)input.close();
        DatagramSocket socket=media;
        if(socket!=null)socket.close();
        try{
            if(control!=null)control.close();
        }catch(IOException exception){
            Log.w(TAG,"MIRACAST_CLOSE",exception);
        }
        main.post(this::releasePlayer);
    }
}
