/*
 * Produces a small poster image (JPEG or PNG bytes, long edge at most MAX_EDGE) for a content Uri
 * and reports its display name and dimensions through a callback. Videos go through a chain of
 * fallbacks in order: embedded cover art, time-based frame selection, index-based frame selection,
 * and finally a sequential decoder, while metadata is topped up from other sources when the first
 * reading has no usable size. Images are handed to StillImageDecoder. A shared Request carries the
 * deadline, a cancellation flag and the currently open input, so another thread can stop the work
 * and close its source. Each stage calls check() between steps, and extract reports the outcome to
 * diagnostics exactly once.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

/**
 * Static helpers only; the private constructor keeps the class from being instantiated.
 */
final class FlexGoPosterExtractor {

    private FlexGoPosterExtractor() {}

    /**
     * Wall-clock budget for one Request, counted from the moment the Request is constructed rather
     * than from when extract starts.
     */
    static final long BUDGET_MS=7_000L;
    /**
     * Longest edge in pixels of every encoded poster; it also bounds scaled frame requests, and
     * options() decodes to at most twice this value.
     */
    static final int MAX_EDGE=960;

    /**
     * name is null when the display-name query fails; width and height are 0 when unknown, and for
     * video they are already swapped for 90 or 270 degree rotation.
     */
    static final class Metadata{
        final String name;
        final int width, height;

        Metadata(String name, int width, int height){
            this.name = name;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * state is READY, UNAVAILABLE, CANCELLED, TIMEOUT or a state passed through from the selection
     * policy or sequential decoder; timeUs, frameIndex and decodedPtsUs are -1 when that path was
     * not used, and attempts is -1 when extraction ended in an exception.
     */
    static final class Result {
        final byte[] bytes;
        final String state;
        final String origin;
        final long timeUs;
        final int attempts, frameIndex;
        final long decodedPtsUs;

        /**
         * Shorter constructors default frameIndex and decodedPtsUs to -1.
         */
        Result(byte[] bytes, String state, String origin, long timeUs, int attempts){
            this(bytes, state, origin, timeUs, attempts, -1);
        }

        Result(byte[] bytes, String state, String origin, long timeUs, int attempts, int frameIndex){
            this(bytes, state, origin, timeUs, attempts, frameIndex, -1);
        }

        Result(byte[] bytes, String state, String origin, long timeUs, int attempts, int frameIndex, long decodedPtsUs){
            this.bytes = bytes;
            this.state = state;
            this.origin = origin;
            this.timeUs = timeUs;
            this.attempts = attempts;
            this.frameIndex = frameIndex;
            this.decodedPtsUs = decodedPtsUs;
        }
    }

    /**
     * Per-extraction state shared between the worker thread, which calls check() and bind(), and
     * any thread that calls cancel() or cancelIo().
     */
    static final class Request {
        final long deadlineMs=SystemClock.elapsedRealtime()+BUDGET_MS;
        final CancellationSignal cancellation=new CancellationSignal();
        final FlexGoPosterDiagnostics diagnostics=new FlexGoPosterDiagnostics();
        /**
         * The one input that cancelIo() may close; binding a new value replaces the previous one
         * without closing it.
         */
        private Closeable input;
        private volatile boolean cancelled;

        /**
         * The interrupt test reads the calling thread, so it reflects interruption only when
         * called on the worker.
         */
        boolean active(){return !cancelled&&!Thread.currentThread().isInterrupted();}

        /**
         * The IOException is caught in extract, which turns it into a CANCELLED or TIMEOUT result.
         */
        void check()throws IOException{
            if(!active()||SystemClock.elapsedRealtime()>=deadlineMs)throw new IOException("POSTER_CANCELLED_OR_EXPIRED");
        }

        /**
         * Once the request is cancelled, the caller's input is closed here and the call throws, so
         * a source opened during cancellation is not left open. The close runs outside the lock.
         */
        void bind(Closeable value)throws IOException{
            synchronized(this){
                if(!cancelled){
                    input=value;
                    return;
                }
            }
            value.close();
            throw new IOException("POSTER_CANCELLED");
        }

        /**
         * Clears the slot only when it still holds this value, so a later bound input is not
         * dropped by mistake.
         */
        synchronized void unbind(Closeable value){
            if(input==value)input=null;
        }

        /**
         * Returns true only on the first call, so the CANCELLED terminal diagnostic is recorded
         * once. It only sets the flag; closing open I/O is left to cancelIo().
         */
        boolean cancel(){
            synchronized(this){
                if(cancelled)return false;
                cancelled=true;
            }
            diagnostics.terminal("CANCELLED");
            return true;
        }

        /**
         * The input is taken under the lock but closed outside it, so a slow close does not block
         * bind or unbind. Cancelling the signal aborts resolver queries and opens that were given
         * request.cancellation. This method does not set the cancelled flag.
         */
        void cancelIo(){
            Closeable value;
            synchronized(this){
                value=input;
                input=null;
            }
            try{
                cancellation.cancel();
            }catch(RuntimeException ignored){}
            if(value!=null){
                try{
                    value.close();
                }catch(IOException ignored){}
            }
        }
    }

    /**
     * Does not throw for any Exception or OutOfMemoryError; such failures become a Result with no
     * bytes. For video the metadata consumer can be called several times, once per source that
     * produced dimensions.
     */
    static Result extract(Context context,Uri uri,boolean video,Request request,Consumer<Metadata> metadata){
        Result result=null;
        try{
            request.check();
            request.diagnostics.step("METADATA");
            String name=name(context,uri,request);
            if(video){
                // An array because the lambda can only capture effectively final locals; it
                // becomes true once any delivered metadata has positive width and height.
                boolean[]primary={false};
                Consumer<Metadata> observed=metadataValue->{
                    if(metadataValue.width>0&&metadataValue.height>0)primary[0]=true;
                    metadata.accept(metadataValue);
                };
                // A failing Android extraction is recorded and does not stop the metadata
                // fallbacks below.
                try{
                    result=video(context,uri,name,request,observed);
                }catch(Exception fallback){
                    request.diagnostics.failed("ANDROID_VIDEO_EXTRACT",fallback);
                }
                // VLC is asked only when no positive dimensions have been seen yet; LinkageError
                // is caught too, so a missing native library is recorded instead of crashing.
                if(!primary[0]){
                    try{
                        observed.accept(VlcMediaMetadata.read(context,uri,name,request));
                    }catch(Exception|LinkageError fallback){
                        request.diagnostics.failed("VLC_VIDEO_METADATA",fallback);
                    }
                }
                // FFmpeg is the last metadata source and feeds the caller directly. A cancel or
                // timeout detected here jumps to the outer catch and replaces any frame result
                // already obtained.
                if(!primary[0]){
                    request.check();
                    try{
                        FfmpegMediaSupport.Dimensions dimensions=FfmpegMediaSupport.dimensions(context,uri);
                        if(dimensions!=null){
                            metadata.accept(new Metadata(name,dimensions.width,dimensions.height));
                            request.diagnostics.videoMetadataOrigin("FFMPEG");
                        }
                    }catch(IOException fallback){
                        request.diagnostics.failed("FFMPEG_VIDEO_METADATA",fallback);
                    }
                }
                // No frame result and no exception from the video path means no poster.
                if(result==null)result=new Result(null,"UNAVAILABLE","FRAME_UNSUPPORTED",-1,0);
            }else{
                result=image(context,uri,name,request,metadata);
            }
        }catch(Exception|OutOfMemoryError ignored){
            request.diagnostics.failed("EXTRACT",ignored);
            // Inactive takes priority over the deadline; for example, a check that fails only
            // because time ran out, with the request still active, yields TIMEOUT.
            String state=!request.active()?"CANCELLED":SystemClock.elapsedRealtime()>=request.deadlineMs?"TIMEOUT":"UNAVAILABLE";
            result=new Result(null,state,"NONE",-1,-1);
        }finally{
            // Runs on every exit; the UNEXPECTED_TERMINATION branch is reached only when an Error
            // other than OutOfMemoryError escapes.
            request.diagnostics.completed(result!=null?result.state:"UNEXPECTED_TERMINATION",result!=null?result.origin:"NONE",result!=null&&result.bytes!=null);
        }
        return result;
    }

    /**
     * Returns the first row's DISPLAY_NAME, or null when the cursor is null or empty or the query
     * throws, which includes cancellation through the signal.
     */
    private static String name(Context context,Uri uri,Request request){
        try(Cursor cursor=context.getContentResolver().query(uri,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null,request.cancellation)){
            if(cursor!=null&&cursor.moveToFirst())return cursor.getString(0);
        }catch(RuntimeException ignored){}
        return null;
    }

    /**
     * Opens the source once and shares one retriever across the embedded, time-based and
     * index-based stages. The retriever and descriptor are released before the sequential stage,
     * which opens its own input. The finally block recycles any bitmap still held and releases
     * whatever is still open.
     */
    private static Result video(Context context,Uri uri,String name,Request request,Consumer<Metadata> metadata)throws Exception{
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        AssetFileDescriptor descriptor=null;
        Bitmap bitmap=null;
        // Set once the retriever is released early, so the finally block does not release it a
        // second time.
        boolean retrieverClosed=false;
        try{
            request.check();
            descriptor=context.getContentResolver().openAssetFileDescriptor(uri,"r",request.cancellation);
            if(descriptor==null)throw new IOException("POSTER_SOURCE_UNAVAILABLE");
            // Bound immediately after opening, so cancelIo() can close the descriptor and unblock
            // a retriever call in progress.
            request.bind(descriptor);
            // A negative declared length means the length is unknown, so the whole file descriptor
            // is used instead of an offset and length range.
            if(descriptor.getDeclaredLength()>=0)retriever.setDataSource(descriptor.getFileDescriptor(),descriptor.getStartOffset(),descriptor.getDeclaredLength());
            else retriever.setDataSource(descriptor.getFileDescriptor());
            request.check();
            // positiveInt maps a missing, negative or unparsable value to 0, which the fallback
            // policy can detect.
            int width=positiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height=positiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation=positiveInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            request.diagnostics.videoMetadataOrigin("MMR");
            if(FlexGoPosterPolicy.needsVideoMetadataFallback(width,height)){
                try{
                    FlexGoPosterPolicy.VideoDimensions dimensions=videoMetadata(descriptor,request,rotation);
                    if(dimensions!=null){
                        width=dimensions.width;
                        height=dimensions.height;
                        rotation=dimensions.rotation;
                        request.diagnostics.videoMetadataOrigin("MEDIA_EXTRACTOR_VIDEO_TRACK");
                    }
                }catch(Exception fallback){
                    request.diagnostics.failed("VIDEO_METADATA",fallback);
                }
            }
            request.check();
            // For example, a 1920x1080 stream with rotation 90 is reported as 1080x1920.
            boolean rotated=rotation==90||rotation==270;
            metadata.accept(new Metadata(name,rotated?height:width,rotated?width:height));
            // Cover art is tried first, capped at 24,000,000 bytes; when it cannot be decoded,
            // frame extraction follows.
            byte[] embedded=retriever.getEmbeddedPicture();
            request.check();
            if(embedded!=null&&embedded.length>0&&embedded.length<=24_000_000){
                bitmap=decodeBytes(embedded);
                if(bitmap!=null){
                    // Orientation is read from the EXIF data inside the same embedded bytes.
                    bitmap=orient(bitmap,exif(embedded));
                    return encode(bitmap,request,"EMBEDDED",-1,0);
                }
            }
            long duration=positiveLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Converts milliseconds to microseconds, saturating at Long.MAX_VALUE instead of
            // overflowing.
            long durationUs=duration>Long.MAX_VALUE/1000L?Long.MAX_VALUE:duration*1000L;
            // Computed as long so that large dimensions cannot overflow int; 0 when either
            // dimension is unknown.
            long pixels=(long)width*height;
            long indexedFrames=0;
            if(Build.VERSION.SDK_INT>=28){
                try{
                    indexedFrames=positiveLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                }catch(RuntimeException ignored){
                    request.diagnostics.failed("INDEX_METADATA",ignored);
                }
            }
            request.diagnostics.indexMetadata(indexedFrames,pixels);
            // On API 27 and later, frames are always tried; earlier versions try only when the
            // pixel count is known and at most 12,000,000 (4000x3000 qualifies, 4096x3072 does
            // not).
            if(Build.VERSION.SDK_INT>=27||(pixels>0&&pixels<=12_000_000)){
                // decode requests a scaled frame on API 27 and later, and fallback requests a full
                // frame behind the memory check in frame(). The last argument is true only on API
                // 27 and later with a known pixel count of at most 12,000,000.
                FlexGoPosterPolicy.Selection selection=FlexGoPosterPolicy.firstUseful(durationUs,request.deadlineMs,()->SystemClock.elapsedRealtime(),request::active,new FlexGoPosterPolicy.Frames<Bitmap>(){
                    @Override
                    public Bitmap decode(long timeUs)throws Exception{
                        return frame(retriever,request,timeUs,Build.VERSION.SDK_INT>=27,pixels);
                    }

                    @Override
                    public Bitmap fallback(long timeUs)throws Exception{
                        return frame(retriever,request,timeUs,false,pixels);
                    }

                    @Override
                    public boolean useful(Bitmap candidate)throws Exception{
                        return usefulFrame(candidate,request);
                    }

                    // Rejected candidates are recycled here; the chosen frame is returned in
                    // selection.frame.
                    @Override
                    public void release(Bitmap candidate){candidate.recycle();}
                },Build.VERSION.SDK_INT>=27&&pixels>0&&pixels<=12_000_000);
                // Held in bitmap so that the finally block recycles it after encoding.
                bitmap=(Bitmap)selection.frame;
                if(bitmap!=null)return encode(bitmap,request,"FRAME",selection.timeUs,selection.attempts);
                // Kept as the answer to return if the later stages cannot run or fail during
                // cleanup.
                Result unavailable=new Result(null,selection.state,"FRAME",selection.timeUs,selection.attempts);
                // Index-based decoding needs API 28, a positive frame count, a known pixel count
                // of at most 12,000,000 and time remaining.
                if(Build.VERSION.SDK_INT>=28&&indexedFrames>0&&pixels>0&&pixels<=12_000_000&&request.active()&&SystemClock.elapsedRealtime()<request.deadlineMs){
                    FlexGoPosterPolicy.IndexSelection indexed=FlexGoPosterPolicy.firstUsefulIndex(indexedFrames,request.deadlineMs,()->SystemClock.elapsedRealtime(),request::active,new FlexGoPosterPolicy.IndexedFrames<Bitmap>(){
                        @Override
                        public Bitmap decode(int index)throws Exception{return frameAtIndex(retriever,request,index,pixels);}

                        @Override
                        public boolean useful(Bitmap candidate)throws Exception{return usefulFrame(candidate,request);}

                        @Override
                        public void release(Bitmap candidate){candidate.recycle();}
                    });
                    bitmap=(Bitmap)indexed.frame;
                    // Attempts add up across stages, so the count covers every frame tried.
                    int attempts=selection.attempts+indexed.attempts;
                    if(bitmap!=null){
                        Result value=encode(bitmap,request,"FRAME_INDEX",-1,attempts);
                        // Rebuilt so the result also carries the frame index that was chosen.
                        return new Result(value.bytes,value.state,value.origin,-1,attempts,indexed.index);
                    }
                    unavailable=new Result(null,indexed.state,"FRAME_INDEX",-1,attempts,-1);
                }
                if(pixels>0&&pixels<=12_000_000&&request.active()&&SystemClock.elapsedRealtime()<request.deadlineMs){
                    request.diagnostics.step("RELEASE_MMR_FOR_SEQUENTIAL");
                    // Set before release so that the finally block skips the retriever even if
                    // release throws.
                    retrieverClosed=true;
                    // Free the retriever and descriptor before the sequential decode.
                    try{
                        retriever.release();
                        if(descriptor!=null){
                            try{
                                // Unbound before closing so cancelIo() cannot close it again;
                                // nulling it makes the finally block skip it.
                                request.unbind(descriptor);
                                descriptor.close();
                            }finally{
                                descriptor=null;
                            }
                        }
                    }catch(Exception cleanup){
                        request.diagnostics.sequential("mmr_cleanup_unknown",true);
                        request.diagnostics.failed("MMR_RELEASE",cleanup);
                        // When cleanup fails, the sequential stage is not attempted.
                        return unavailable;
                    }
                    request.check();
                    // The sequential decoder reopens the Uri itself and adds its sample count to
                    // the attempts.
                    FlexGoPosterSequentialDecoder.Result sequential=FlexGoPosterSequentialDecoder.decode(context,uri,request);
                    bitmap=sequential.bitmap;
                    int attempts=unavailable.attempts+sequential.samples;
                    if(bitmap==null)return new Result(null,sequential.state,"DECODED_FRAME",-1,attempts);
                    request.check();
                    // Maps container rotation degrees to EXIF orientation codes (90 to ROTATE_90,
                    // 180 to ROTATE_180, 270 to ROTATE_270, anything else to NORMAL), so orient()
                    // can reuse the same code.
                    bitmap=orient(bitmap,rotation==90?6:rotation==180?3:rotation==270?8:1);
                    request.diagnostics.sequential("applied_rotation_degrees",rotation);
                    Result value=encode(bitmap,request,"DECODED_FRAME",-1,attempts);
                    return new Result(value.bytes,value.state,value.origin,-1,attempts,-1,sequential.ptsUs);
                }
                return unavailable;
            }
            // Reached only below API 27 when the pixel count is unknown or above 12,000,000.
            return new Result(null,"UNAVAILABLE","FRAME_UNSUPPORTED",-1,0);
        }finally{
            // encode never recycles its input, so every bitmap still held is freed here, whether
            // the method returns or throws.
            if(bitmap!=null&&!bitmap.isRecycled())bitmap.recycle();
            if(!retrieverClosed){
                try{retriever.release();}catch(Exception ignored){}
            }
            if(descriptor!=null){
                request.unbind(descriptor);
                try{descriptor.close();}catch(IOException ignored){}
            }
        }
    }

    /**
     * Returns dimensions from the first video track that has a width and a height and that
     * FlexGoPosterPolicy.videoTrack accepts, or null. A track without KEY_ROTATION passes -1, so
     * the policy can fall back to containerRotation.
     */
    private static FlexGoPosterPolicy.VideoDimensions videoMetadata(AssetFileDescriptor source,Request request,int containerRotation)throws Exception{
        request.check();
        request.diagnostics.step("VIDEO_TRACK_METADATA");
        MediaExtractor extractor=new MediaExtractor();
        try{
            extractor.setDataSource(source);
            request.check();
            for(int track=0;track<extractor.getTrackCount();track++){
                request.check();
                MediaFormat format=extractor.getTrackFormat(track);
                String mime=format.getString(MediaFormat.KEY_MIME);
                if(mime==null||!mime.startsWith("video/")||!format.containsKey(MediaFormat.KEY_WIDTH)||!format.containsKey(MediaFormat.KEY_HEIGHT))continue;
                int formatRotation=format.containsKey(MediaFormat.KEY_ROTATION)?format.getInteger(MediaFormat.KEY_ROTATION):-1;
                FlexGoPosterPolicy.VideoDimensions dimensions=FlexGoPosterPolicy.videoTrack(mime,format.getInteger(MediaFormat.KEY_WIDTH),format.getInteger(MediaFormat.KEY_HEIGHT),formatRotation,containerRotation);
                if(dimensions!=null){
                    request.check();
                    return dimensions;
                }
            }
            return null;
        }finally{
            extractor.release();
        }
    }

    /**
     * Only unscaled attempts are gated on memory. Headroom is maxMemory minus (totalMemory minus
     * freeMemory), and a skipped attempt returns null rather than throwing.
     */
    private static Bitmap frame(MediaMetadataRetriever retriever,Request request,long timeUs,boolean scaledAttempt,long pixels)throws Exception{
        request.check();
        if(!scaledAttempt){
            Runtime runtime=Runtime.getRuntime();
            long availableBytes=runtime.maxMemory()-runtime.totalMemory()+runtime.freeMemory();
            request.diagnostics.rawBudget(pixels,availableBytes);
            if(!FlexGoPosterPolicy.rawFrameFits(pixels,availableBytes)){
                request.diagnostics.skippedMemory();
                return null;
            }
        }
        request.diagnostics.begin(scaledAttempt,timeUs);
        Bitmap bitmap;
        try{
            // From API 30, BitmapParams requests ARGB_8888; below API 30, a scaled frame is
            // available only from API 27, and otherwise a full frame is fetched.
            if(Build.VERSION.SDK_INT>=30){
                MediaMetadataRetriever.BitmapParams params=new MediaMetadataRetriever.BitmapParams();
                params.setPreferredConfig(Bitmap.Config.ARGB_8888);
                bitmap=scaledAttempt?retriever.getScaledFrameAtTime(timeUs,MediaMetadataRetriever.OPTION_CLOSEST,MAX_EDGE,MAX_EDGE,params):retriever.getFrameAtTime(timeUs,MediaMetadataRetriever.OPTION_CLOSEST,params);
            }else{
                bitmap=(scaledAttempt&&Build.VERSION.SDK_INT>=27)?retriever.getScaledFrameAtTime(timeUs,MediaMetadataRetriever.OPTION_CLOSEST,MAX_EDGE,MAX_EDGE):retriever.getFrameAtTime(timeUs,MediaMetadataRetriever.OPTION_CLOSEST);
            }
        }catch(RuntimeException|OutOfMemoryError decoderFailure){
            request.diagnostics.failed("API",decoderFailure);
            throw decoderFailure;
        }
        return normalizeVideoFrame(bitmap,request);
    }

    /**
     * getFrameAtIndex returns a full-resolution frame, so the memory gate always applies; below
     * API 28 the method returns null.
     */
    private static Bitmap frameAtIndex(MediaMetadataRetriever retriever,Request request,int frameIndex,long pixels)throws Exception{
        request.check();
        if(Build.VERSION.SDK_INT<28)return null;
        Runtime runtime=Runtime.getRuntime();
        long availableBytes=runtime.maxMemory()-runtime.totalMemory()+runtime.freeMemory();
        request.diagnostics.rawBudget(pixels,availableBytes);
        if(!FlexGoPosterPolicy.rawFrameFits(pixels,availableBytes)){
            request.diagnostics.skippedIndexMemory();
            return null;
        }
        request.diagnostics.beginIndex(frameIndex);
        Bitmap bitmap;
        try{
            MediaMetadataRetriever.BitmapParams params=new MediaMetadataRetriever.BitmapParams();
            params.setPreferredConfig(Bitmap.Config.ARGB_8888);
            bitmap=retriever.getFrameAtIndex(frameIndex,params);
        }catch(RuntimeException|OutOfMemoryError decoderFailure){
            request.diagnostics.failed("API",decoderFailure);
            throw decoderFailure;
        }
        return normalizeVideoFrame(bitmap,request);
    }

    /**
     * Takes ownership of source: it either returns the processed bitmap or recycles source before
     * rethrowing. HARDWARE bitmaps cannot be read with getPixels, so they are first copied to
     * ARGB_8888.
     */
    private static Bitmap normalizeVideoFrame(Bitmap source,Request request)throws Exception{
        request.diagnostics.returned(source!=null,source==null?"NONE":String.valueOf(source.getConfig()),source==null?0:source.getWidth(),source==null?0:source.getHeight());
        if(source==null)return null;
        request.diagnostics.alpha(source.hasAlpha());
        try{
            request.check();
            request.diagnostics.step("SOFTWARE_NORMALIZE");
            if(source.getConfig()==Bitmap.Config.HARDWARE){
                Bitmap normalized=source.copy(Bitmap.Config.ARGB_8888,false);
                if(normalized==null)throw new IllegalStateException("SOFTWARE_COPY_UNAVAILABLE");
                // The hardware original is freed once the software copy exists.
                source.recycle();
                source=normalized;
                request.diagnostics.softwareCopy();
            }
            request.check();
            request.diagnostics.step("PRE_OPAQUE_ALPHA_SAMPLE");
            try{
                int width=Math.min(96,source.getWidth());
                int height=Math.min(96,source.getHeight());
                int[]before=new int[width*height];
                // Samples a centered block of up to 96x96 pixels; for example, a 1920x1080 frame
                // is read from offset (912, 492).
                source.getPixels(before,0,width,(source.getWidth()-width)/2,(source.getHeight()-height)/2,width,height);
                request.diagnostics.beforeOpaque(FlexGoPosterPolicy.analyze(before));
            }catch(RuntimeException ignored){
                request.diagnostics.failed("ALPHA_DIAGNOSTIC",ignored);
            }
            // Marking the frame opaque makes encode() choose JPEG instead of PNG for video frames.
            source.setHasAlpha(false);
            request.diagnostics.videoOpaque();
            request.check();
            request.diagnostics.step("POSTER_SCALE");
            return shrink(source);
        }catch(Exception|OutOfMemoryError processFailure){
            if(!source.isRecycled())source.recycle();
            request.diagnostics.failed("PROCESS",processFailure);
            throw processFailure;
        }
    }

    /**
     * Judges content on a copy scaled to at most 96 pixels per side; aspect ratio is not kept, so
     * 960x540 is sampled as 96x96. The candidate frame is not recycled here, because the policy's
     * release handles it.
     */
    private static boolean usefulFrame(Bitmap frame,Request request)throws Exception{
        request.check();
        request.diagnostics.step("SAMPLE_SCALE");
        Bitmap small=null;
        try{
            try{
                small=Bitmap.createScaledBitmap(frame,Math.min(96,frame.getWidth()),Math.min(96,frame.getHeight()),true);
            }catch(RuntimeException|OutOfMemoryError sampleFailure){
                request.diagnostics.failed("PIXEL",sampleFailure);
                throw sampleFailure;
            }
            try{
                int[] pixels=new int[small.getWidth()*small.getHeight()];
                request.diagnostics.step("PIXEL_READ");
                small.getPixels(pixels,0,small.getWidth(),0,0,small.getWidth(),small.getHeight());
                FlexGoPosterPolicy.Pixels analysis=FlexGoPosterPolicy.analyze(pixels);
                request.diagnostics.inspected(analysis);
                return analysis.hasContent();
            }catch(RuntimeException|OutOfMemoryError readFailure){
                request.diagnostics.failed("PIXEL",readFailure);
                throw readFailure;
            }
        }finally{
            // createScaledBitmap can return the same bitmap when the size is unchanged, and in
            // that case the candidate must not be recycled.
            if(small!=null&&small!=frame)small.recycle();
        }
    }

    /**
     * The pixel figure passed to the decoder equals MAX_EDGE squared, 960 times 960. The decoded
     * bitmap is recycled after encoding, even when encoding fails.
     */
    private static Result image(Context context,Uri uri,String name,Request request,Consumer<Metadata> metadata)throws Exception{
        request.check();
        StillImageDecoder.Result decoded=StillImageDecoder.decode(context,uri,921_600L,MAX_EDGE,request.cancellation);
        try{
            request.check();
            metadata.accept(new Metadata(name,decoded.width,decoded.height));
            return encode(decoded.bitmap,request,"IMAGE_"+decoded.engine,-1,0);
        }finally{
            decoded.bitmap.recycle();
        }
    }

    /**
     * Doubles the power-of-two sample size until the long edge is at most 2*MAX_EDGE. For example,
     * 5000x3000 gives 5000, then 2500, then 1250, so inSampleSize is 4. The 1<<28 bound stops the
     * loop for extreme sizes.
     */
    private static BitmapFactory.Options options(int width,int height){
        BitmapFactory.Options options=new BitmapFactory.Options();
        int scale=1;
        while(Math.max(width/scale,height/scale)>MAX_EDGE*2&&scale<=1<<28)scale<<=1;
        options.inSampleSize=scale;
        options.inPreferredConfig=Bitmap.Config.ARGB_8888;
        return options;
    }

    /**
     * A bounds-only pass reads the size without allocating pixels; a size that is not positive
     * means the bytes are not decodable, so null is returned.
     */
    private static Bitmap decodeBytes(byte[] bytes){
        BitmapFactory.Options bounds=new BitmapFactory.Options();
        bounds.inJustDecodeBounds=true;
        BitmapFactory.decodeByteArray(bytes,0,bytes.length,bounds);
        if(bounds.outWidth<=0||bounds.outHeight<=0)return null;
        return shrink(BitmapFactory.decodeByteArray(bytes,0,bytes.length,options(bounds.outWidth,bounds.outHeight)));
    }

    private static int exif(byte[]bytes){return exif(new ByteArrayInputStream(bytes));}

    /**
     * Any failure to parse EXIF is treated as ORIENTATION_NORMAL.
     */
    private static int exif(InputStream stream){
        try{return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);} catch(Exception ignored){return ExifInterface.ORIENTATION_NORMAL;}
    }

    /**
     * Consumes its input: the original is recycled when a new bitmap is made and also on failure,
     * and is returned unchanged for normal or unknown codes. TRANSPOSE and TRANSVERSE rotate and
     * then mirror.
     */
    private static Bitmap orient(Bitmap bitmap,int orientation){
        if(bitmap==null)return null;
        Matrix m=new Matrix();
        switch(orientation){
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:m.setScale(-1,1);break;
            case ExifInterface.ORIENTATION_ROTATE_180:m.setRotate(180);break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:m.setScale(1,-1);break;
            case ExifInterface.ORIENTATION_ROTATE_90:m.setRotate(90);break;
            case ExifInterface.ORIENTATION_ROTATE_270:m.setRotate(270);break;
            case ExifInterface.ORIENTATION_TRANSPOSE:m.setRotate(90);m.postScale(-1,1);break;
            case ExifInterface.ORIENTATION_TRANSVERSE:m.setRotate(270);m.postScale(-1,1);break;
            default:return bitmap;
        }
        try{
            Bitmap rotated=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),m,true);
            if(rotated!=bitmap)bitmap.recycle();
            return rotated;
        }catch(RuntimeException|OutOfMemoryError failure){
            bitmap.recycle();
            throw failure;
        }
    }

    /**
     * Scales proportionally so the long edge equals MAX_EDGE; for example, 1920x1080 becomes
     * 960x540. The Math.max(1, ...) keeps extreme ratios valid, so 10000x5 becomes 960x1 instead
     * of 960x0. The input is recycled once replaced, or on failure.
     */
    private static Bitmap shrink(Bitmap bitmap){
        if(bitmap==null)return null;
        int longEdge=Math.max(bitmap.getWidth(),bitmap.getHeight());
        if(longEdge<=MAX_EDGE)return bitmap;
        int width=Math.max(1,(int)Math.round(bitmap.getWidth()*(double)MAX_EDGE/(double)longEdge));
        int height=Math.max(1,(int)Math.round(bitmap.getHeight()*(double)MAX_EDGE/(double)longEdge));
        try{
            Bitmap smaller=Bitmap.createScaledBitmap(bitmap,width,height,true);
            if(smaller!=bitmap)bitmap.recycle();
            return smaller;
        }catch(RuntimeException|OutOfMemoryError failure){
            bitmap.recycle();
            throw failure;
        }
    }

    /**
     * Bitmaps with alpha become PNG, where the quality of 82 has no effect; opaque bitmaps become
     * JPEG at quality 82. A failed compress yields UNAVAILABLE with no bytes, and the bitmap is
     * left for the caller to recycle.
     */
    private static Result encode(Bitmap bitmap,Request request,String origin,long timeUs,int attempts)throws IOException{
        request.check();
        if(bitmap==null)return new Result(null,"UNAVAILABLE",origin,timeUs,attempts);
        try(ByteArrayOutputStream stream=new ByteArrayOutputStream()){
            boolean success=bitmap.compress(bitmap.hasAlpha()?Bitmap.CompressFormat.PNG:Bitmap.CompressFormat.JPEG,82,stream);
            request.check();
            return new Result(success?stream.toByteArray():null,success?"READY":"UNAVAILABLE",origin,timeUs,attempts);
        }
    }

    /**
     * Values above Integer.MAX_VALUE map to 0 rather than being clamped.
     */
    private static int positiveInt(String value){long number=positiveLong(value);return number>Integer.MAX_VALUE?0:(int)number;}
    /**
     * null, non-numeric and negative values all map to 0.
     */
    private static long positiveLong(String value){try{return Math.max(0,Long.parseLong(value));}catch(RuntimeException ignored){return 0;}}
}
