/*
 * Uses FFmpegKit and FFprobe on Storage Access Framework URIs for three jobs: probing a video's
 * display size, transcoding a video into a size-capped MP4 in the cache directory, and decoding
 * one still frame into a Bitmap through a temporary PNG. Each entry point wraps runtime and
 * linkage failures in IOException. The shared execute helper ties a CancellationSignal to
 * FFmpegKit session cancellation. decodeStill calls dimensions to get the reported size and falls
 * back to the bitmap's own size when the probe throws.
 */
package com.evvevel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.CancellationSignal;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FfmpegMediaSupport {
    private FfmpegMediaSupport() {}
    /**
     * Returns null when the probe fails, when there is no first video stream, or when either side
     * is not positive. Any side-data rotation whose value mod 180 is 90 (90, -90, 270) swaps the
     * sides, so 1920x1080 tagged -90 gives 1080x1920; the break stops a second entry from swapping
     * them back.
     */
    static Dimensions dimensions(Context c,Uri u)throws IOException{try{FFprobeSession s=FFprobeKit.executeWithArguments(new String[]{"-v","error","-protocol_whitelist","saf","-select_streams","v:0","-show_entries","stream=width,height:stream_side_data=rotation","-of","json",FFmpegKitConfig.getSafParameterForRead(c,u)});if(!ReturnCode.isSuccess(s.getReturnCode()))return null;JSONObject r=new JSONObject(s.getOutput());JSONArray a=r.optJSONArray("streams");JSONObject o=a==null?null:a.optJSONObject(0);if(o==null)return null;int w=o.optInt("width"),h=o.optInt("height");JSONArray d=o.optJSONArray("side_data_list");if(d!=null)for(int i=0;i<d.length();i++){JSONObject x=d.optJSONObject(i);if(x!=null&&Math.floorMod(x.optInt("rotation"),180)==90){int t=w;w=h;h=t;break;}}return w<=0||h<=0?null:new Dimensions(w,h);}catch(Exception|LinkageError e){throw new IOException("software media probe unavailable",e);}}
    /**
     * The budget keeps 16 MiB spare: free = usable - 16 MiB must be at least 16 MiB, so at least
     * 32 MiB must be usable. free becomes the -fs output limit. Both encoder attempts overwrite
     * the same file, and an attempt is accepted only when the output is non-empty and smaller than
     * usable - 17 MiB. The filter caps each side at 1920 and keeps them even.
     */
    static File normalizeVideo(Context c,Uri u,CancellationSignal k)throws IOException{File out=File.createTempFile("compatible-video-",".mp4",c.getCacheDir());try{try{long usable=out.getParentFile().getUsableSpace();long free=usable-16L*1024*1024;if(free<16L*1024*1024)throw new IOException("no space for compatible video");
        // The software mpeg4 encoder is tried before the MediaCodec H.264 encoder.
        final String[] encoders={"mpeg4","h264_mediacodec"};for(String enc:encoders){StillImageDecoder.check(k);String safIn=FFmpegKitConfig.getSafParameterForRead(c,u);String pix=("h264_mediacodec".equals(enc))?"nv12":"yuv420p";
        // Output uses a millisecond time base with strictly increasing timestamps.
        FFmpegSession s=FFmpegSession.create(new String[]{"-nostdin","-v","error","-y","-protocol_whitelist","saf","-threads","2","-i",safIn,"-map","0:v:0","-map","0:a:0?","-sn","-dn","-vf","scale=w='min(iw,1920)':h='min(ih,1920)':force_original_aspect_ratio=decrease:force_divisible_by=2,settb=1/1000,setpts='if(eq(N,0),if(isnan(PTS),0,PTS),if(isnan(PTS),PREV_OUTPTS+1,max(PTS,PREV_OUTPTS+1)))'","-c:v",enc,"-pix_fmt",pix,"-b:v","5M","-enc_time_base:v","1:1000","-fps_mode","passthrough","-c:a","aac","-b:a","160k","-movflags","+faststart","-fs",Long.toString(free),out.getAbsolutePath()});if(execute(s,k)&&out.length()>0&&out.length()<usable-17L*1024*1024)return out;}
        // Wrapped and unwrapped failures alike, including cancellation, delete the partial output
        // before they propagate.
        throw new IOException("no compatible video output");}catch(RuntimeException|LinkageError e){throw new IOException("software video conversion unavailable",e);}}catch(Throwable t){out.delete();throw t;}}
    /**
     * The listener cancels this session by id, and finally removes it so a later cancel cannot
     * reach a finished session. Only a success return code yields true.
     */
    private static boolean execute(FFmpegSession s,CancellationSignal k)throws IOException{if(k!=null)k.setOnCancelListener(()->FFmpegKit.cancel(s.getSessionId()));try{StillImageDecoder.check(k);FFmpegKitConfig.ffmpegExecute(s);StillImageDecoder.check(k);return ReturnCode.isSuccess(s.getReturnCode());}finally{if(k!=null)k.setOnCancelListener(null);}}
    /**
     * ratio = min(1, maxSide/longest side, sqrt(maxPixels/area)), so the image never grows and
     * each side stays at least 1. For example, 4000x3000 with maxSide 2048 and maxPixels 4,000,000
     * gives min(1, 0.512, 0.577) = 0.512, which yields 2048x1536. A failed probe is ignored. On
     * failure the bitmap is recycled, and the temp PNG is always deleted or queued for deletion at
     * exit.
     */
    static StillImageDecoder.Result decodeStill(Context c,Uri u,long maxPixels,int maxSide,CancellationSignal k)throws IOException{File o=File.createTempFile("decoded-image-",".png",c.getCacheDir());Bitmap b=null;try{try{StillImageDecoder.check(k);Dimensions meta=null;try{meta=dimensions(c,u);}catch(IOException ignored){}StillImageDecoder.check(k);String in=FFmpegKitConfig.getSafParameterForRead(c,u);String ratio="min(1,min("+maxSide+"/max(iw,ih),sqrt("+maxPixels+"/iw/ih)))";FFmpegSession s=FFmpegSession.create(new String[]{"-nostdin","-v","error","-xerror","-y","-protocol_whitelist","saf","-threads","1","-i",in,"-map","0:v:0","-an","-sn","-dn","-frames:v","1","-vf","scale=w='max(1,trunc(iw*"+ratio+"))':h='max(1,trunc(ih*"+ratio+"))':flags=bilinear","-c:v","png","-threads","1","-f","image2","-update","1",o.getAbsolutePath()});if(!execute(s,k))throw new IOException("image format could not be decoded");StillImageDecoder.check(k);b=BitmapFactory.decodeFile(o.getAbsolutePath());if(b==null)throw new IOException("no software image output");return new StillImageDecoder.Result(b,meta==null?b.getWidth():meta.width,meta==null?b.getHeight():meta.height,"FFMPEG");}catch(RuntimeException|LinkageError e){throw new IOException("software image decoder unavailable",e);}}catch(Throwable t){if(b!=null)b.recycle();throw t;}finally{if(!o.delete())o.deleteOnExit();}}
    /**
     * Holds sizes that have already been corrected for rotation by dimensions.
     */
    static final class Dimensions{final int width,height;Dimensions(int w,int h){width=w;height=h;}}
}
