/*
 * Every EGL and GLES call runs on one HandlerThread, reached through onGl, which blocks its caller
 * until the work finishes, so the constructor, attach, clear and close act synchronously. setup
 * makes a context current on a 1×1 pbuffer and creates the external texture whose Surface decoders
 * write into. Each frame-available callback latches the newest image and its transform, then draw
 * paints it letterboxed into the attached window surface. width and height come from size and only
 * shape the fit; while either is zero the frame fills the whole view. Switching views goes through
 * dropWindow, which returns the context to the pbuffer before freeing the old window.
 */
package com.zalnevia.protocolreceiverdemo;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The video surface of one channel. Decoders render into its SurfaceTexture, which exists before
 * any view; a GL thread takes each frame and draws it, fitted and centred, onto whichever view
 * surface is attached. videoArrived runs for every decoded frame and painted after each draw onto
 * a view, both on the GL thread.
 */
final class VideoOutput implements AutoCloseable {
    /**
     * Position comes from corner.xy; the texture coordinate is corner.zw run through the
     * SurfaceTexture transform, which covers the frame's crop and orientation.
     */
    private static final String VERTEX = "attribute vec4 corner; uniform mat4 transform; varying vec2 uv;\n" +
            "void main() { gl_Position = vec4(corner.xy, 0.0, 1.0); uv = (transform * vec4(corner.zw, 0.0, 1.0)).xy; }";
    /**
     * samplerExternalOES is needed to read a texture fed by a SurfaceTexture.
     */
    private static final String FRAGMENT = "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float; uniform samplerExternalOES frame; varying vec2 uv;\n" +
            "void main() { gl_FragColor = texture2D(frame, uv); }";
    /** A strip of four corners, each clip x, y then texture u, v. */
    private static final float[] QUAD = { -1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1 };

    private final Runnable videoArrived;
    private final Consumer<Boolean> painted;
    private final HandlerThread thread = new HandlerThread("Muplex video output");
    private final Handler gl;
    /**
     * Kept between frames, so a redraw after attach uses the last frame's transform.
     */
    private final float[] transform = new float[16];
    /**
     * Direct, native-order memory because glVertexAttribPointer reads outside the Java heap; put
     * leaves the position at the end, so draw rewinds it.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(QUAD);
    /**
     * Incremented on the GL thread, readable from any thread.
     */
    private final AtomicLong frames = new AtomicLong();
    /** GL state below is only touched on the GL thread. */
    private EGLDisplay display;
    private EGLContext context;
    private EGLConfig config;
    /**
     * idle keeps the context current while no view is attached.
     */
    private EGLSurface idle, window = EGL14.EGL_NO_SURFACE;
    private Surface view;
    private int program;
    /** True while the latched texture holds a frame of the current session. */
    private boolean latched;
    private SurfaceTexture texture;
    private Surface surface;
    /**
     * Written by callers of size and clear, read by draw on the GL thread.
     */
    private volatile int width, height;
    private volatile boolean closed;

    VideoOutput(Runnable videoArrived, Consumer<Boolean> painted) {
        this.videoArrived = videoArrived;
        this.painted = painted;
        thread.start();
        gl = new Handler(thread.getLooper());
        // If setup throws, close frees whatever it had created and quits the thread before the
        // failure reaches the caller.
        try { onGl(this::setup); } catch (RuntimeException failure) { close(); throw failure; }
    }

    Surface surface() { return surface; }

    /**
     * Takes effect at the next draw; nothing is redrawn here.
     */
    void size(int width, int height) { this.width = width; this.height = height; }

    int[] dimensions() { return new int[] { width, height }; }

    long decoderFrames() { return frames.get(); }

    /** Shows the frames on this view surface from now on; null detaches the current one. */
    void attach(Surface target) {
        // Blocks the caller until the GL thread has finished.
        onGl(() -> {
            // The same view again is just redrawn, keeping its window surface.
            if (target != null && target == view) { draw(); return; }
            // Any other target, null included, first frees the current window.
            dropWindow();
            if (target == null || !target.isValid()) return;
            EGLSurface created = EGL14.eglCreateWindowSurface(display, config, target, new int[] { EGL14.EGL_NONE }, 0);
            // On failure the view stays detached; frames are still latched and show once a later
            // attach succeeds.
            if (created == null || created == EGL14.EGL_NO_SURFACE) return;
            window = created; view = target; draw();
        });
    }

    /** Forgets the last session's picture and size, blanking an attached view. */
    void clear() {
        // Zeroed before the GL work, so the blank draw and later frames are not fitted to the old
        // size.
        width = height = 0;
        // With latched false, draw clears the view to black and painted is not called.
        onGl(() -> { latched = false; draw(); });
    }

    private void setup() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] values = new int[2];
        // eglInitialize writes the major and minor version into values[0] and values[1].
        if (!EGL14.eglInitialize(display, values, 0, values, 1)) throw new IllegalStateException("EGL unavailable");
        EGLConfig[] configs = new EGLConfig[1];
        // 8-bit RGB for ES 2 and both window and pbuffer surfaces, since one config serves both;
        // values[0] receives the number of matching configs.
        if (!EGL14.eglChooseConfig(display, new int[] { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE,
                EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE }, 0, configs, 0, 1, values, 0)
                || values[0] < 1) throw new IllegalStateException("No EGL config");
        config = configs[0];
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE }, 0);
        // The 1×1 pbuffer lets the context be current without a view; the program and texture
        // below need a current context.
        idle = EGL14.eglCreatePbufferSurface(display, config, new int[] { EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE }, 0);
        if (!EGL14.eglMakeCurrent(display, idle, idle, context)) throw new IllegalStateException("EGL context unavailable");
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(program);
        int[] name = new int[1];
        // One texture name bound to the external OES target that SurfaceTexture feeds; external
        // textures only allow clamp-to-edge wrapping.
        GLES20.glGenTextures(1, name, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, name[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        texture = new SurfaceTexture(name[0]);
        // Passing gl makes frame run on the GL thread.
        texture.setOnFrameAvailableListener(this::frame, gl);
        surface = new Surface(texture);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private void frame(SurfaceTexture frame) {
        if (closed) return;
        // updateTexImage needs the context current, so without a usable window the idle pbuffer is
        // made current instead.
        if (window == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, window, window, context)) {
            dropWindow();
        }
        // Latches the newest queued image.
        frame.updateTexImage();
        frame.getTransformMatrix(transform);
        latched = true;
        frames.incrementAndGet();
        // Runs before drawing, even when no view is attached.
        videoArrived.run();
        draw();
    }

    /** Draws the latched frame, or black, onto the attached view; painted hears of each frame shown. */
    private void draw() {
        // Without a window nothing is drawn and painted is not called.
        if (window == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, window, window, context)) return;
        int[] target = new int[2];
        EGL14.eglQuerySurface(display, window, EGL14.EGL_WIDTH, target, 0);
        EGL14.eglQuerySurface(display, window, EGL14.EGL_HEIGHT, target, 1);
        // The viewport starts as the whole window, which the black clear fills.
        GLES20.glViewport(0, 0, target[0], target[1]);
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        int w = width, h = height;
        if (latched) {
            if (w > 0 && h > 0 && target[0] > 0 && target[1] > 0) {
                // For a 1920×1200 view and a 1280×720 frame, scale is min(1.5, 1.667) = 1.5, so
                // 1920×1080 drawn at (0, 60).
                float scale = Math.min(target[0] / (float) w, target[1] / (float) h);
                int fittedWidth = Math.round(w * scale), fittedHeight = Math.round(h * scale);
                GLES20.glViewport((target[0] - fittedWidth) / 2, (target[1] - fittedHeight) / 2, fittedWidth, fittedHeight);
            }
            GLES20.glUseProgram(program);
            int corner = GLES20.glGetAttribLocation(program, "corner");
            GLES20.glEnableVertexAttribArray(corner);
            // A stride of 16 bytes is four floats per corner, read together as one vec4.
            GLES20.glVertexAttribPointer(corner, 4, GLES20.GL_FLOAT, false, 16, quad.position(0));
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "transform"), 1, false, transform, 0);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }
        boolean swapped = EGL14.eglSwapBuffers(display, window);
        // Only swaps that showed a frame are reported, with whether the swap succeeded.
        if (latched) painted.accept(swapped);
    }

    /** Leaves the view's window surface; the idle pbuffer is made current first so it is freed at once. */
    private void dropWindow() {
        EGL14.eglMakeCurrent(display, idle, idle, context);
        if (window != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, window);
        // view is cleared so attaching the same Surface later creates a new window surface.
        window = EGL14.EGL_NO_SURFACE; view = null;
    }

    /** Runs on the GL thread and waits, inline when already there; nothing runs once it has quit. */
    private void onGl(Runnable work) {
        // Runs inline on the GL thread, since waiting there for its own queued task would never
        // end.
        if (Looper.myLooper() == thread.getLooper()) { work.run(); return; }
        FutureTask<Void> task = new FutureTask<>(work, null);
        // post fails once the looper has quit; the work is then skipped without waiting.
        if (!gl.post(task)) return;
        try { task.get(); }
        catch (ExecutionException failure) {
            // A RuntimeException is rethrown as is; any other failure, errors included, is
            // wrapped.
            if (failure.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(failure.getCause());
        } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        onGl(() -> {
            // display is null if setup failed at once; the null checks let close run after a
            // partial setup.
            if (display != null) {
                if (idle != null) dropWindow();
                if (surface != null) surface.release();
                if (texture != null) texture.release();
                GLES20.glDeleteProgram(program);
                // The context is unbound before the pbuffer and context are destroyed.
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (idle != null) EGL14.eglDestroySurface(display, idle);
                if (context != null) EGL14.eglDestroyContext(display, context);
                EGL14.eglReleaseThread();
            }
        });
        // Messages already posted still run; afterwards onGl posts fail and do nothing.
        thread.quitSafely();
    }
}
