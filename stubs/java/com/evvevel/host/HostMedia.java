package com.evvevel.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.audiopolicy.AudioPolicy;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.ReturnCode;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpCookie;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceTexture;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's media parts that Robolectric leaves empty, for the host (the start and the tests): the
 * MediaPlayer and MediaMetadataRetriever read the media they are given with Debian's ffprobe and ffmpeg (run as the
 * ffmpeg-kit stand-in runs them); a frame rendered into a SurfaceTexture's Surface, by a codec or by a GL buffer swap,
 * reaches the texture's frame listener and sets its timestamp; shown TextureViews get a texture, their new sizes and
 * the frames of the texture they show, as from the hardware renderer; the device's AVC codecs declare their profile
 * levels; its microphone records silence, and a record of its output what its speaker plays, in real time; and its
 * audio service registers the policy of a projection's playback capture.
 */
public final class HostMedia {
    /** Textures that got a frame since the screen's last round. */
    private static final Set<SurfaceTexture> RENDERED = ConcurrentHashMap.newKeySet();
    /** The time (ns) of the latest frame rendered into each texture. */
    private static final Map<SurfaceTexture, Long> TIMES = Collections.synchronizedMap(new WeakHashMap<>());

    private HostMedia() {}

    /**
     * The device's microphone, in a room without sound, and its output for a record of it (a projection's playback
     * capture, the remote submix): a read of 16-bit samples blocks until they have been recorded, at the record's
     * rate, as a real one's does (Robolectric's answers at once, so a recorder ran flat out), and holds what the
     * speaker played in that time.
     */
    public static void microphone() {
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long start;
            private long frames;

            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                if (start == 0) start = System.nanoTime();
                int channels = record.getChannelCount();
                long first = frames;
                frames += size / channels;
                long wait = start + frames * 1_000_000_000L / record.getSampleRate() - System.nanoTime();
                if (wait > 0) java.util.concurrent.locks.LockSupport.parkNanos(wait);
                boolean output = record.getAudioSource() == MediaRecorder.AudioSource.REMOTE_SUBMIX;
                for (int i = 0; i < size; i++) {
                    data[offset + i] = output ? Speaker.output(start + (first + i / channels) * 1_000_000_000L
                            / record.getSampleRate()) : 0;
                }
                return size;
            }
        });
    }

    /**
     * The device's audio service: the policy that a projection's playback capture asks for registers, as the
     * service grants it to the projection's app (Robolectric's refuses every policy), and goes with its record.
     */
    @Implements(AudioManager.class)
    public static class AudioService extends ShadowAudioManager {
        private static AudioService service() {
            return Shadow.extract(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));
        }

        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            return service().registerAudioPolicy(policy);
        }

        @Implementation
        protected static void unregisterAudioPolicyAsyncStatic(AudioPolicy policy) {
            service().unregisterAudioPolicy(policy);
        }
    }

    /** A frame of this time was rendered into the texture: its frame listener hears of it, as from its buffer queue. */
    static void rendered(SurfaceTexture texture, long timeNs) {
        TIMES.put(texture, timeNs);
        RENDERED.add(texture);
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
    }

    /** The texture's timestamp is the time of the frame last rendered into it. */
    @Implements(SurfaceTexture.class)
    public static class Texture extends ShadowSurfaceTexture {
        @RealObject private SurfaceTexture texture;

        @Implementation
        protected long nativeGetTimestamp() {
            Long time = TIMES.get(texture);
            return time == null ? 0 : time;
        }
    }

    /**
     * GL's window surfaces: a buffer swapped onto one made from a texture's Surface is a frame rendered into that texture,
     * timed by the swap. Robolectric's EGL gives every surface the same handle, so they are told apart by identity.
     */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        private static final Map<EGLSurface, Surface> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());

        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
            if (window instanceof Surface target) WINDOWS.put(surface, target);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            DeviceHost.TextureSurface.rendered(WINDOWS.get(surface), System.nanoTime());
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            WINDOWS.remove(surface);
            return true;
        }
    }

    /** The profiles of the device's AVC codecs, each up to level 4.2 (1080p at 60). */
    static MediaCodecInfo.CodecProfileLevel[] avcProfileLevels() {
        int[] profiles = {MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
                MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedHigh, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh};
        MediaCodecInfo.CodecProfileLevel[] levels = new MediaCodecInfo.CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new MediaCodecInfo.CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        }
        return levels;
    }

    /**
     * As the hardware renderer does for each shown TextureView: gives it a SurfaceTexture when it is first drawn without
     * one, tells its listener of each new size and of each frame rendered into the texture it shows, and takes the
     * texture back when the view leaves its window. The listener is the view's own, as the framework calls it.
     */
    static final class Screen {
        private final Map<TextureView, SurfaceTexture> handed = new WeakHashMap<>();
        private final Map<TextureView, Long> sizes = new WeakHashMap<>();

        void round(Context app) {
            Set<SurfaceTexture> fresh = new HashSet<>();
            for (Iterator<SurfaceTexture> it = RENDERED.iterator(); it.hasNext(); it.remove()) fresh.add(it.next());
            for (View root : new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews())) {
                round(root, fresh);
            }
            // A player that let go of its view has cleared the view's listener.
            handed.entrySet().removeIf(entry -> {
                if (entry.getKey().isAttachedToWindow()) return false;
                TextureView.SurfaceTextureListener listener = listener(entry.getKey());
                if (listener != null) listener.onSurfaceTextureDestroyed(entry.getValue());
                sizes.remove(entry.getKey());
                return true;
            });
        }

        private void round(View view, Set<SurfaceTexture> fresh) {
            if (view instanceof TextureView texture && texture.isShown() && texture.getWidth() > 0) {
                TextureView.SurfaceTextureListener listener = listener(texture);
                SurfaceTexture surface = handed.get(texture);
                Long size = (long) texture.getWidth() << 32 | texture.getHeight();
                if (listener != null && surface == null && texture.getSurfaceTexture() == null) {
                    surface = new SurfaceTexture(false);
                    handed.put(texture, surface);
                    sizes.put(texture, size);
                    listener.onSurfaceTextureAvailable(surface, texture.getWidth(), texture.getHeight());
                } else if (listener != null && surface != null && !size.equals(sizes.put(texture, size))) {
                    listener.onSurfaceTextureSizeChanged(surface, texture.getWidth(), texture.getHeight());
                }
                SurfaceTexture shown = texture.getSurfaceTexture() != null ? texture.getSurfaceTexture() : surface;
                if (listener != null && shown != null && fresh.contains(shown)) listener.onSurfaceTextureUpdated(shown);
            }
            if (view instanceof ViewGroup group) {
                for (int i = 0; i < group.getChildCount(); i++) round(group.getChildAt(i), fresh);
            }
        }

        private static TextureView.SurfaceTextureListener listener(TextureView view) {
            return ReflectionHelpers.getField(view, "mListener");
        }
    }

    /** What ffprobe reads of a medium. */
    static final class Media {
        long durationMs;
        int width, height, rotation;
        double fps;
        boolean video, audio;

        /** The picture's size as shown, its rotation applied. */
        int shownWidth() { return rotation % 180 == 0 ? width : height; }
        int shownHeight() { return rotation % 180 == 0 ? height : width; }
    }

    static Media probe(String input) throws IOException {
        // Quiet: the stand-in's output holds the program's log too, and only the JSON is wanted.
        FFprobeSession run = FFprobeKit.executeWithArguments(new String[] {"-v", "quiet", "-show_entries",
                "format=duration:stream=codec_type,width,height,avg_frame_rate:stream_tags=rotate:stream_side_data=rotation",
                "-of", "json", input});
        if (!ReturnCode.isSuccess(run.getReturnCode())) throw new IOException("ffprobe can't read " + input);
        try {
            JSONObject json = new JSONObject(run.getOutput());
            Media media = new Media();
            media.durationMs = Math.round(json.getJSONObject("format").optDouble("duration", 0) * 1000);
            JSONArray streams = json.optJSONArray("streams");
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                if ("audio".equals(stream.optString("codec_type"))) media.audio = true;
                if (!"video".equals(stream.optString("codec_type")) || media.video) continue;
                media.video = true;
                media.width = stream.optInt("width");
                media.height = stream.optInt("height");
                String[] rate = stream.optString("avg_frame_rate", "0/0").split("/");
                media.fps = rate.length == 2 && Double.parseDouble(rate[1]) > 0 ? Double.parseDouble(rate[0]) / Double.parseDouble(rate[1]) : 0;
                JSONArray side = stream.optJSONArray("side_data_list");
                // ffprobe's display matrix turns counter-clockwise; the device's rotation is clockwise.
                int turn = side != null && side.length() > 0 ? -side.getJSONObject(0).optInt("rotation")
                        : stream.optJSONObject("tags") == null ? 0 : stream.getJSONObject("tags").optInt("rotate");
                media.rotation = (turn % 360 + 360) % 360;
            }
            return media;
        } catch (JSONException | NumberFormatException e) {
            throw new IOException("ffprobe " + input + ": " + run.getOutput().trim(), e);
        }
    }

    /**
     * The picture at timeUs (negative: any), upright, decoded by ffmpeg; an exact time is sought for OPTION_CLOSEST, the
     * sync frame before it otherwise. Fitted into maxWidth x maxHeight when they are positive. Null when there is none.
     */
    static Bitmap frame(String input, long timeUs, int option, int maxWidth, int maxHeight) throws IOException {
        File png = File.createTempFile("host-frame-", ".png");
        try {
            List<String> arguments = new ArrayList<>(List.of("-v", "error", "-y"));
            if (option != MediaMetadataRetriever.OPTION_CLOSEST) arguments.add("-noaccurate_seek");
            arguments.addAll(List.of("-ss", String.format(Locale.ROOT, "%.6f", Math.max(0, timeUs) / 1e6), "-i", input, "-frames:v", "1"));
            if (maxWidth > 0 && maxHeight > 0) {
                arguments.addAll(List.of("-vf", "scale='min(iw," + maxWidth + ")':'min(ih," + maxHeight + ")':force_original_aspect_ratio=decrease"));
            }
            arguments.add(png.getPath());
            FFmpegSession run = FFmpegSession.create(arguments.toArray(new String[0]));
            FFmpegKitConfig.ffmpegExecute(run);
            return ReturnCode.isSuccess(run.getReturnCode()) && png.length() > 0 ? BitmapFactory.decodeFile(png.getPath()) : null;
        } finally {
            png.delete();
        }
    }

    /** A data source as ffmpeg reads it: a URL or path as given; content and descriptors are copied to a file first. */
    static final class Source implements Closeable {
        final String input;
        private final File copy;

        private Source(String input, File copy) {
            this.input = input;
            this.copy = copy;
        }

        static Source of(String path) {
            return new Source(path.startsWith("file://") ? Uri.parse(path).getPath() : path, null);
        }

        static Source of(Context context, Uri uri) throws IOException {
            if ("file".equals(uri.getScheme())) return new Source(uri.getPath(), null);
            if (!"content".equals(uri.getScheme()) && !"android.resource".equals(uri.getScheme())) return new Source(uri.toString(), null);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new IOException("no stream for " + uri);
                File copy = File.createTempFile("host-media-", null);
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new Source(copy.getPath(), copy);
            }
        }

        /** The bytes from offset on, length of them at most; the descriptor stays open and keeps its position. */
        static Source of(FileDescriptor fd, long offset, long length) throws IOException {
            File copy = File.createTempFile("host-media-", null);
            // Not closed: closing the stream would close the app's descriptor.
            FileChannel in = new FileInputStream(fd).getChannel();
            try (FileChannel out = new FileOutputStream(copy).getChannel()) {
                long end = Math.min(in.size(), offset + Math.min(length, in.size()));
                for (long at = offset; at < end; ) at += in.transferTo(at, end - at, out);
            }
            return new Source(copy.getPath(), copy);
        }

        @Override public void close() {
            if (copy != null) copy.delete();
        }
    }

    /**
     * The device's audio output, which plays in real time: while it plays, the playback head moves at the track's rate
     * up to what was written, and a write takes no more than the room its buffer has beyond the head (a blocking one
     * waits for it). Robolectric's counts each write as played at once, so a player clocked by it ran ahead.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        /** The rate of the device's output, which a record of it hears. */
        private static final int OUTPUT_RATE = 48_000;
        /** The device's output: the mono sample that plays at each frame of OUTPUT_RATE, kept with that frame. */
        private static final short[] OUTPUT = new short[1 << 17];
        private static final long[] OUTPUT_AT = new long[OUTPUT.length];
        @RealObject private AudioTrack track;
        private long written;
        private long head;
        private long since = -1;

        /** Frames played by now: the head moves while playing, and waits at the end of what was written. */
        private synchronized long played() {
            if (since >= 0) {
                long moved = (System.nanoTime() - since) * track.getSampleRate() / 1_000_000_000L;
                since += moved * 1_000_000_000L / track.getSampleRate();
                head = Math.min(written, head + moved);
            }
            return head;
        }

        private int frame() {
            return track.getChannelCount() * (track.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4
                    : track.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        }

        /** The bytes of a write that the buffer takes now. */
        private int room(int bytes, boolean blocking) {
            int frame = frame();
            for (; ; java.util.concurrent.locks.LockSupport.parkNanos(2_000_000)) {
                long free = (track.getBufferSizeInFrames() - (written - played())) * frame;
                if (free >= bytes || !blocking || since < 0) return (int) Math.max(0, Math.min(bytes, free)) / frame * frame;
            }
        }

        /** A write that the buffer took: its frames play after those before them, and the device's output has them. */
        private synchronized int wrote(ByteBuffer data, int bytes) {
            if (bytes <= 0) return bytes;
            int frame = frame();
            int channels = track.getChannelCount();
            int format = track.getAudioFormat();
            int rate = track.getSampleRate();
            long at = (System.nanoTime() + (written - played()) * 1_000_000_000L / rate) / 1000 * OUTPUT_RATE / 1_000_000;
            synchronized (OUTPUT) {
                for (long i = 0, count = (long) bytes / frame * OUTPUT_RATE / rate; i < count; i++) {
                    int from = data.position() + (int) (i * rate / OUTPUT_RATE) * frame;
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        sum += format == AudioFormat.ENCODING_PCM_FLOAT ? (int) (data.getFloat(from + 4 * c) * Short.MAX_VALUE)
                                : format == AudioFormat.ENCODING_PCM_8BIT ? ((data.get(from + c) & 0xff) - 128) << 8
                                : data.getShort(from + 2 * c);
                    }
                    int slot = (int) ((at + i) & (OUTPUT.length - 1));
                    if (OUTPUT_AT[slot] != at + i) OUTPUT[slot] = 0;
                    OUTPUT_AT[slot] = at + i;
                    OUTPUT[slot] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, OUTPUT[slot] + sum / channels));
                }
            }
            written += bytes / frame;
            return bytes;
        }

        /** The device's output at this time (ns): what its tracks played then, silence if none. */
        static short output(long timeNs) {
            long at = timeNs / 1000 * OUTPUT_RATE / 1_000_000;
            synchronized (OUTPUT) {
                int slot = (int) (at & (OUTPUT.length - 1));
                return OUTPUT_AT[slot] == at ? OUTPUT[slot] : 0;
            }
        }

        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return wrote(ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN),
                    super.native_write_byte(data, offset, room(size, blocking), format, blocking));
        }

        @Implementation
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return wrote(data.duplicate().position(position).order(ByteOrder.LITTLE_ENDIAN),
                    super.native_write_native_bytes(data, position, room(size, blocking), format, blocking));
        }

        @Implementation
        @Override protected int getPlaybackHeadPosition() {
            return (int) played();
        }

        @Implementation
        @Override protected void play() {
            super.play();
            synchronized (this) {
                if (since < 0) since = System.nanoTime();
            }
        }

        @Implementation
        protected void native_pause() {
            played();
            synchronized (this) {
                since = -1;
            }
        }

        @Implementation
        @Override protected void flush() {
            super.flush();
            synchronized (this) {
                written = head = 0;
            }
        }
    }

    /**
     * The device's MediaPlayer: takes any data source, reads its duration, tracks and picture size from the media, reports
     * the size to its listener before it is prepared, and while playing renders the media's frames into its Surface at
     * the media's frame rate. Playback timing and states are Robolectric's.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @RealObject private MediaPlayer player;
        private Source source;
        private Media media;
        private Surface surface;
        private final Runnable frame = this::frame;

        @Implementation
        @Override protected void setDataSource(String path) throws IOException {
            source = Source.of(path);
            super.setDataSource(path);
        }

        @Implementation
        @Override protected void setDataSource(Context context, Uri uri, Map<String, String> headers, List<HttpCookie> cookies) throws IOException {
            source = Source.of(context, uri);
            super.setDataSource(context, uri, headers, cookies);
        }

        @Implementation
        @Override protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            source = Source.of(fd, offset, length);
            super.setDataSource(fd, offset, length);
        }

        @Override public void doSetDataSource(DataSource dataSource) {
            if (source != null) {
                media = null;
                try (Source read = source) {
                    media = probe(read.input);
                } catch (IOException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                } finally {
                    source = null;
                }
                addMediaInfo(dataSource, new MediaInfo((int) media.durationMs, 0));
            }
            super.doSetDataSource(dataSource);
        }

        @Implementation
        protected void _setVideoSurface(Surface surface) {
            this.surface = surface;
        }

        @Override public void invokePreparedListener() {
            MediaPlayer.OnVideoSizeChangedListener sized = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
            if (media != null && media.video && sized != null) sized.onVideoSizeChanged(player, media.shownWidth(), media.shownHeight());
            super.invokePreparedListener();
        }

        @Implementation
        @Override protected int getVideoWidth() {
            return media == null ? 0 : media.shownWidth();
        }

        @Implementation
        @Override protected int getVideoHeight() {
            return media == null ? 0 : media.shownHeight();
        }

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            List<MediaPlayer.TrackInfo> tracks = new ArrayList<>();
            if (media != null && media.video) tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO));
            if (media != null && media.audio) tracks.add(track(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO));
            return tracks.toArray(new MediaPlayer.TrackInfo[0]);
        }

        private static MediaPlayer.TrackInfo track(int type) {
            return ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class, ClassParameter.from(int.class, type),
                    ClassParameter.from(MediaFormat.class, new MediaFormat()));
        }

        @Override public void doStart() {
            super.doStart();
            getHandler().removeCallbacks(frame);
            if (media != null && media.video) getHandler().post(frame);
        }

        private void frame() {
            if (!isReallyPlaying()) return;
            DeviceHost.TextureSurface.rendered(surface, System.nanoTime());
            getHandler().postDelayed(frame, Math.round(1000 / (media.fps > 0 ? media.fps : 30)));
        }
    }

    /** The device's MediaMetadataRetriever: metadata and pictures are read from the media it is given, by ffprobe and ffmpeg. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever {
        private Source source;
        private Media media;

        @Implementation
        protected void _setDataSource(FileDescriptor fd, long offset, long length) {
            release();
            try {
                source = Source.of(fd, offset, length);
                media = probe(source.input);
            } catch (IOException e) {
                release();
                throw new IllegalArgumentException(e.getMessage(), e);
            }
        }

        @Implementation
        protected String nativeExtractMetadata(int key) {
            if (media == null) return null;
            return switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION -> String.valueOf(media.durationMs);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> media.video ? String.valueOf(media.width) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> media.video ? String.valueOf(media.height) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> media.video ? String.valueOf(media.rotation) : null;
                default -> null;
            };
        }

        @Implementation
        protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight, MediaMetadataRetriever.BitmapParams params) {
            if (media == null || !media.video) return null;
            try {
                return frame(source.input, timeUs, option, dstWidth, dstHeight);
            } catch (IOException e) {
                return null;
            }
        }

        @Implementation
        public void release() {
            if (source != null) source.close();
            source = null;
            media = null;
        }
    }
}
