/*
 * Runs a GLES 3 any-samples-passed occlusion query over a full-screen quad that is drawn with
 * color writes off into a caller-supplied framebuffer, reporting 1 if any sample passed and 0 if
 * none did. The constructor checks for a core GLES 3 context, then builds the program, query
 * object, VAO and VBO, and restores the caller's GL state. check() validates the target
 * framebuffer, forces the REJECTORS off and runs one begin/draw/end cycle with a blocking read of
 * the result. It then ends any query it still owns and restores the captured state, verifying it
 * by reading it back. A StateFailure propagates and leaves the object unusable; other runtime
 * failures also leave it unusable, drain GL errors and return UNKNOWN.
 */
package com.evvevel.app;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DebugExactFullPixelQuery implements AutoCloseable {
    /**
     * Returned by check when the object is already unusable, or after a non-StateFailure error; it
     * differs from the 0 and 1 query results.
     */
    static final int UNKNOWN = -1;
    /**
     * glGetError code that checkGl and drainErrors report as a StateFailure with contextLost set,
     * so callers skip all further GL cleanup.
     */
    private static final int CONTEXT_LOST = 0x0507;
    /**
     * Capabilities forced off for the query draw so the result depends only on the quad and the
     * shader; State saves and restores each one's enabled flag in this same order.
     */
    private static final int[] REJECTORS = {
            GLES30.GL_SCISSOR_TEST, GLES30.GL_DEPTH_TEST, GLES30.GL_STENCIL_TEST,
            GLES30.GL_CULL_FACE,
            GLES30.GL_SAMPLE_ALPHA_TO_COVERAGE, GLES30.GL_SAMPLE_COVERAGE,
            GLES30.GL_RASTERIZER_DISCARD,
            GLES30.GL_BLEND, GLES30.GL_DITHER
    };

    /**
     * Captured at construction; checkOwner compares the calling thread and the current EGL context
     * against these two fields.
     */
    private final Thread owner = Thread.currentThread();
    private final EGLContext context = EGL14.eglGetCurrentContext();
    private final int width;
    private final int height;
    /**
     * Raw GL_VERSION string, which may be null; it is parsed once by the constructor.
     */
    final String actualVersion;
    private int program;
    private int vao;
    private int vbo;
    private int id;
    private int position;
    private int coord;
    private int matrix;
    /**
     * True only between a successful glBeginQuery and a successful glEndQuery, so endOnlyOurs
     * knows whether an end is still owed.
     */
    private boolean oursActive;
    /**
     * Set only after every constructor step passes; any check failure or close clears it, and
     * check then returns UNKNOWN without touching GL.
     */
    private boolean usable;
    /**
     * Diagnostics for the latest check: reason text, error flag, whole-call and wait durations in
     * nanoseconds, and whether the blocking read began.
     */
    String lastReason = "ready";
    boolean lastError;
    long lastWholeNs;
    long lastWaitNs;
    int lastWaitCalls;

    DebugExactFullPixelQuery(int width, int height) {
        this.width = width;
        this.height = height;
        require(width > 0 && height > 0, "Invalid query source geometry");
        require(context != null && context != EGL14.EGL_NO_CONTEXT, "No current query context");
        actualVersion = GLES30.glGetString(GLES30.GL_VERSION);
        // For a string such as "OpenGL ES 3.2 ..." group 1 is 3 and passes; a null string is
        // matched as "" and fails find().
        Matcher matcher = Pattern.compile("OpenGL ES (\\d+)\\.(\\d+)")
                .matcher(actualVersion == null ? "" : actualVersion);
        require(matcher.find() && Integer.parseInt(matcher.group(1)) >= 3,
                "Actual core GLES 3+ unavailable; no EGL upgrade or EXT substitution");
        // The string and GL_MAJOR_VERSION must both report 3 or higher; if the query leaves the
        // array untouched, getInteger returns 0 and this fails.
        require(getInteger(GLES30.GL_MAJOR_VERSION) >= 3,
                "Actual core GLES 3+ unavailable");
        checkGl("actual core version");
        // Construction refuses to run while any occlusion query is already active in the context.
        noActiveQuery();
        // Snapshot taken without the OES binding; it is restored on success and on every failure
        // except context loss, undoing the program, VAO and buffer binds below.
        State initialState = new State(false);
        boolean contextLost = false;
        try {
            try {
                // vCurrent is the texcoord transformed by uMatrix and vPrevious is the raw
                // texcoord; the fragment shader comes from ExactFullPixelQueryPlan.
                program = linkProgram(
                        "attribute vec4 aPosition;attribute vec2 aTexCoord;" +
                                "uniform mat4 uMatrix;varying highp vec2 vCurrent;" +
                                "varying highp vec2 vPrevious;void main(){" +
                                "gl_Position=aPosition;vCurrent=(uMatrix*vec4(aTexCoord,0.,1.)).xy;" +
                                "vPrevious=aTexCoord;}",
                        ExactFullPixelQueryPlan.fragmentShader(true));
                position = GLES20.glGetAttribLocation(program, "aPosition");
                coord = GLES20.glGetAttribLocation(program, "aTexCoord");
                matrix = GLES20.glGetUniformLocation(program, "uMatrix");
                require(position >= 0 && coord >= 0 && matrix >= 0,
                        "Query source attributes unavailable");
                GLES20.glUseProgram(program);
                // Sampler units match check(): uTexture reads unit 0, where the OES source is
                // bound, and uPrevious reads unit 1, where the previous 2D texture is bound.
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uPrevious"), 1);
                int[] numbers = new int[1];
                GLES30.glGenQueries(1, numbers, 0);
                id = numbers[0];
                require(id != 0, "Query name zero");
                GLES30.glGenVertexArrays(1, numbers, 0);
                vao = numbers[0];
                GLES20.glGenBuffers(1, numbers, 0);
                vbo = numbers[0];
                require(vao != 0 && vbo != 0, "Query vertex resources unavailable");
                GLES30.glBindVertexArray(vao);
                GLES20.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo);
                // Four vertices of (x, y, s, t) make 16 floats, or 64 bytes; the strip spans clip
                // space from (-1,-1) to (1,1) with texcoords from 0 to 1.
                FloatBuffer data = ByteBuffer.allocateDirect(16 * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                ((Buffer) data.put(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1}))
                        .position(0);
                GLES20.glBufferData(GLES30.GL_ARRAY_BUFFER, 16 * 4, data,
                        GLES30.GL_STATIC_DRAW);
                // The stride is 16 bytes: position is read at byte offset 0 and texcoord at byte
                // offset 8 of each vertex.
                GLES20.glVertexAttribPointer(position, 2, GLES30.GL_FLOAT, false, 16, 0);
                GLES20.glEnableVertexAttribArray(position);
                GLES20.glVertexAttribPointer(coord, 2, GLES30.GL_FLOAT, false, 16, 8);
                GLES20.glEnableVertexAttribArray(coord);
                checkGl("query private VAO/VBO initialization");
                usable = true;
            } catch (StateFailure failure) {
                // On context loss the objects are gone with the context, so deletion is skipped;
                // otherwise partially created objects are deleted before the rethrow.
                contextLost = failure.contextLost;
                if (!contextLost) deleteOwned();
                throw failure;
            } catch (RuntimeException | LinkageError failure) {
                deleteOwned();
                throw failure;
            }
        } catch (Throwable failure) {
            // A lost context has nothing left to restore.
            if (!contextLost) restoreVerified(initialState);
            // Both inner rethrows pass through here, so the caller's bindings are restored before
            // the constructor fails.
            throw failure;
        }
        restoreVerified(initialState);
    }

    boolean isUsable() { return usable; }

    int check(int source, float[] mvp, int previous, int attachment, int fbo,
              int sourceWidth, int sourceHeight) {
        // Stats are reset before the usable check, so a call on an unusable object reports zero
        // times, zero waits and no error.
        lastWaitNs = lastWholeNs = 0;
        lastWaitCalls = 0;
        lastError = false;
        if (!usable) return UNKNOWN;
        long start = System.nanoTime();
        try {
            checkOwner();
            checkGl("query entry");
            noActiveQuery();
            // Passing true also captures unit 0's external OES binding, because the source is
            // bound there below.
            State state = new State(true);
            boolean contextLost = false;
            try {
                // Width and height are fixed at construction; a resized scratch target makes the
                // call fail and the object unusable.
                require(sourceWidth == width && sourceHeight == height,
                        "Query scratch geometry changed");
                int[] values = new int[2];
                int[] viewport = new int[4];
                int[] value = new int[1];
                GLES20.glGetIntegerv(GLES30.GL_MAX_VIEWPORT_DIMS, values, 0);
                require(width <= values[0] && height <= values[1],
                        "Query viewport bounds unavailable");
                // Binds fbo to both draw and read targets; restoration puts back the two saved
                // bindings separately.
                GLES20.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, fbo);
                GLES20.glViewport(0, 0, width, height);
                // The viewport is read back and must equal (0, 0, width, height) exactly, so the
                // quad covers every pixel of the scratch target.
                GLES20.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0);
                require(viewport[0] == 0 && viewport[1] == 0 &&
                                viewport[2] == width && viewport[3] == height,
                        "Query viewport lost full geometry");
                GLES20.glGetFramebufferAttachmentParameteriv(GLES30.GL_FRAMEBUFFER,
                        GLES30.GL_COLOR_ATTACHMENT0,
                        GLES30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME, value, 0);
                // The fbo's color attachment 0 must be the given attachment and must differ from
                // both sampled textures, so the draw never samples the texture it renders to.
                require(value[0] == attachment && attachment != source &&
                                attachment != previous, "Query scratch feedback/attachment mismatch");
                require(getInteger(GLES30.GL_SAMPLE_BUFFERS) == 0 &&
                                getInteger(GLES30.GL_SAMPLES) == 0,
                        "Query scratch must be single sample");
                // Depth or stencil attachments could reject samples; the object type GL_NONE means
                // nothing is attached at that point.
                int[] depth = {GLES30.GL_DEPTH_ATTACHMENT, GLES30.GL_STENCIL_ATTACHMENT};
                for (int item : depth) {
                    GLES20.glGetFramebufferAttachmentParameteriv(GLES30.GL_FRAMEBUFFER, item,
                            GLES30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE, value, 0);
                    require(value[0] == GLES30.GL_NONE, "Query scratch has depth/stencil");
                }
                require(GLES20.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) ==
                        GLES30.GL_FRAMEBUFFER_COMPLETE, "Query scratch incomplete");
                for (int item : REJECTORS) GLES20.glDisable(item);
                // Color writes are disabled, so the draw leaves the scratch contents unchanged
                // while the query still counts samples.
                GLES20.glColorMask(false, false, false, false);
                GLES20.glActiveTexture(GLES30.GL_TEXTURE0);
                GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, source);
                GLES20.glActiveTexture(GLES30.GL_TEXTURE1);
                GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, previous);
                GLES20.glUseProgram(program);
                GLES20.glUniformMatrix4fv(matrix, 1, false, mvp, 0);
                GLES30.glBindVertexArray(vao);
                checkGl("query full scratch preparation");
                GLES30.glBeginQuery(GLES30.GL_ANY_SAMPLES_PASSED, id);
                checkGl("query begin");
                // Set right after a verified begin so that any failure before the end makes the
                // cleanup in finally end this query.
                oursActive = true;
                GLES20.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
                checkGl("query full draw");
                GLES30.glEndQuery(GLES30.GL_ANY_SAMPLES_PASSED);
                checkGl("query end");
                oursActive = false;
                require(GLES30.glIsQuery(id), "Query object missing after begin/end");
                // The sentinel is neither 0 nor 1, so an array the driver leaves unwritten fails
                // the require below.
                int[] result = {0x5A5A5A5A};
                int[] available = {0x5A5A5A5A};
                long waitStart = System.nanoTime();
                lastWaitCalls = 1;
                try {
                    // GL_QUERY_RESULT blocks until the result is available; lastWaitNs records
                    // that wait even if the read fails.
                    GLES30.glGetQueryObjectuiv(id, GLES30.GL_QUERY_RESULT, result, 0);
                    checkGl("query synchronous result");
                    require(result[0] == 0 || result[0] == 1,
                            "Query result stale/sentinel/nonboolean");
                    // Read after the result, availability must then be 1; any other value counts
                    // as a failure.
                    GLES30.glGetQueryObjectuiv(id, GLES30.GL_QUERY_RESULT_AVAILABLE,
                            available, 0);
                    checkGl("query consumed availability");
                    require(available[0] == 1, "Query result unavailable");
                } finally {
                    lastWaitNs = System.nanoTime() - waitStart;
                }
                noActiveQuery();
                lastReason = "ready";
                return result[0];
            } catch (StateFailure failure) {
                contextLost = failure.contextLost;
                throw failure;
            } finally {
                // A lost context has nothing left to end or restore.
                if (!contextLost) {
                    boolean cleanupLost = false;
                    try {
                        // An exception thrown by this cleanup replaces whatever the try body was
                        // throwing; the restore still runs unless the cleanup saw context loss.
                        endOnlyOurs();
                    } catch (StateFailure failure) {
                        cleanupLost = failure.contextLost;
                        throw failure;
                    } finally {
                        if (!cleanupLost) restoreVerified(state);
                    }
                }
            }
        } catch (StateFailure failure) {
            usable = false;
            lastError = true;
            lastReason = failure.toString();
            throw failure;
        } catch (RuntimeException | LinkageError failure) {
            usable = false;
            lastError = true;
            lastReason = failure.toString();
            try {
                drainErrors();
            } catch (StateFailure drainFailure) {
                lastReason = drainFailure.toString();
                throw drainFailure;
            }
            return UNKNOWN;
        } finally {
            lastWholeNs = System.nanoTime() - start;
        }
    }

    /**
     * Ends the ANY_SAMPLES_PASSED query only when it is still ours: a current query of 0 means it
     * already ended, and a different name is never ended; any other runtime error becomes a
     * StateFailure without context loss.
     */
    private void endOnlyOurs() {
        if (!oursActive) return;
        try {
            int[] active = new int[1];
            GLES30.glGetQueryiv(GLES30.GL_ANY_SAMPLES_PASSED,
                    GLES30.GL_CURRENT_QUERY, active, 0);
            checkGl("owned query cleanup identity");
            if (active[0] == 0) {
                oursActive = false;
                return;
            }
            if (active[0] != id) throw new StateFailure("Refusing to end a foreign query", false);
            GLES30.glEndQuery(GLES30.GL_ANY_SAMPLES_PASSED);
            checkGl("owned query cleanup end");
            oursActive = false;
        } catch (StateFailure failure) {
            throw failure;
        } catch (RuntimeException | LinkageError failure) {
            throw new StateFailure("Owned query cleanup unverified: " + failure, false);
        }
    }

    /**
     * Restores the snapshot, then captures a fresh State with the same oes flag and requires every
     * field to match; other runtime errors become a StateFailure.
     */
    private void restoreVerified(State expected) {
        try {
            expected.restore();
            require(new State(expected.oes).same(expected), "Query state restoration mismatch");
        } catch (StateFailure failure) {
            throw failure;
        } catch (RuntimeException | LinkageError failure) {
            throw new StateFailure("Query state restoration failed: " + failure, false);
        }
    }

    private void checkOwner() {
        // EGLContext.equals compares against the context current now, so a thread switch or a
        // context switch on the same thread both fail.
        if (Thread.currentThread() != owner || !context.equals(EGL14.eglGetCurrentContext()))
            throw new StateFailure("Query render thread/context changed", false);
    }

    /**
     * Ends any owned query, marks the object unusable, and deletes the objects unless the context
     * was lost; if endOnlyOurs throws, the final error check is skipped.
     */
    @Override public void close() {
        checkOwner();
        boolean contextLost = false;
        try {
            endOnlyOurs();
        } catch (StateFailure failure) {
            contextLost = failure.contextLost;
            throw failure;
        } finally {
            usable = false;
            if (!contextLost) deleteOwned();
        }
        checkGl("query resource cleanup");
    }

    /**
     * Each name is zeroed after deletion, so calling this again, as the constructor's failure path
     * and close may, deletes nothing twice.
     */
    private void deleteOwned() {
        if (id != 0) GLES30.glDeleteQueries(1, new int[]{id}, 0);
        id = 0;
        if (vao != 0) GLES30.glDeleteVertexArrays(1, new int[]{vao}, 0);
        vao = 0;
        if (vbo != 0) GLES20.glDeleteBuffers(1, new int[]{vbo}, 0);
        vbo = 0;
        if (program != 0) GLES20.glDeleteProgram(program);
        program = 0;
    }

    /**
     * Checks both the plain and the conservative any-samples targets; any active query on either
     * one aborts with a StateFailure.
     */
    private static void noActiveQuery() {
        int[] value = new int[1];
        for (int target : new int[]{GLES30.GL_ANY_SAMPLES_PASSED,
                GLES30.GL_ANY_SAMPLES_PASSED_CONSERVATIVE}) {
            GLES30.glGetQueryiv(target, GLES30.GL_CURRENT_QUERY, value, 0);
            checkGl("query active owner gate");
            if (value[0] != 0) throw new StateFailure(
                    "Existing foreign occlusion query; no fallback draw", false);
        }
    }

    /**
     * Reads a single integer state; if the call writes nothing, the result is 0.
     */
    private static int getInteger(int name) {
        int[] out = new int[1];
        GLES20.glGetIntegerv(name, out, 0);
        return out[0];
    }

    private static void require(boolean condition, String reason) {
        // The plain IllegalStateException thrown here is what check converts to UNKNOWN, unlike
        // its StateFailure subclass.
        if (!condition) throw new IllegalStateException(reason);
    }

    private static void checkGl(String operation) {
        // Reads one error flag only; any error other than context loss fails through require and
        // names the operation.
        int error = GLES20.glGetError();
        if (error == CONTEXT_LOST) throw new StateFailure(operation + ": context lost", true);
        require(error == GLES20.GL_NO_ERROR, operation + ": GL error " + error);
    }

    /**
     * glGetError returns and clears one flag per call, so this loops until GL_NO_ERROR, stopping
     * early with a StateFailure on context loss.
     */
    private static void drainErrors() {
        int error;
        do {
            error = GLES20.glGetError();
            if (error == CONTEXT_LOST) throw new StateFailure("Query error cleanup: context lost", true);
        } while (error != GLES20.GL_NO_ERROR);
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed shader is deleted here, so linkProgram's cleanup sees only shaders that
        // compiled.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Query shader: " + log);
        }
        return shader;
    }

    private static int linkProgram(String vertex, String fragment) {
        int vs = 0;
        int fs = 0;
        int program = 0;
        try {
            vs = compileShader(GLES20.GL_VERTEX_SHADER, vertex);
            fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragment);
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] status = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
            // On a link failure the program is deleted in the catch; the shaders are deleted in
            // finally in every case, which GL defers while they stay attached.
            require(status[0] != 0, "Query link: " + GLES20.glGetProgramInfoLog(program));
            return program;
        } catch (RuntimeException failure) {
            if (program != 0) GLES20.glDeleteProgram(program);
            throw failure;
        } finally {
            if (vs != 0) GLES20.glDeleteShader(vs);
            if (fs != 0) GLES20.glDeleteShader(fs);
        }
    }

    static final class StateFailure extends IllegalStateException {
        /**
         * True when the failure came from context loss, which tells callers to skip every further
         * GL call.
         */
        final boolean contextLost;
        StateFailure(String message, boolean contextLost) {
            super(message);
            this.contextLost = contextLost;
        }
    }

    /**
     * Snapshot of the bindings and capabilities that the constructor and check change, captured at
     * construction time of the State.
     */
    private static final class State {
        final boolean oes;
        final int draw;
        final int read;
        final int program;
        final int active;
        final int vao;
        final int array;
        final int tex0;
        final int oes0;
        final int tex1;
        final int[] viewport = new int[4];
        final int[] mask = new int[4];
        final boolean[] enabled = new boolean[REJECTORS.length];

        State(boolean oes) {
            this.oes = oes;
            draw = getInteger(GLES30.GL_DRAW_FRAMEBUFFER_BINDING);
            read = getInteger(GLES30.GL_READ_FRAMEBUFFER_BINDING);
            program = getInteger(GLES30.GL_CURRENT_PROGRAM);
            active = getInteger(GLES30.GL_ACTIVE_TEXTURE);
            vao = getInteger(GLES30.GL_VERTEX_ARRAY_BINDING);
            array = getInteger(GLES30.GL_ARRAY_BUFFER_BINDING);
            GLES20.glGetIntegerv(GLES30.GL_VIEWPORT, viewport, 0);
            GLES20.glGetIntegerv(GLES30.GL_COLOR_WRITEMASK, mask, 0);
            for (int i = 0; i < REJECTORS.length; i++) {
                enabled[i] = GLES20.glIsEnabled(REJECTORS[i]);
            }
            // Switches units to read the per-unit bindings, then reselects the saved active unit
            // so that capturing leaves the state unchanged.
            GLES20.glActiveTexture(GLES30.GL_TEXTURE0);
            tex0 = getInteger(GLES30.GL_TEXTURE_BINDING_2D);
            // Without oes the value is 0 on every capture, so same() still compares equal.
            oes0 = oes ? getInteger(GLES11Ext.GL_TEXTURE_BINDING_EXTERNAL_OES) : 0;
            GLES20.glActiveTexture(GLES30.GL_TEXTURE1);
            tex1 = getInteger(GLES30.GL_TEXTURE_BINDING_2D);
            GLES20.glActiveTexture(active);
            checkGl("save query state");
        }

        void restore() {
            // Rebinds the draw and read framebuffers separately because check bound both to fbo.
            GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, draw);
            GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, read);
            GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            GLES20.glUseProgram(program);
            GLES30.glBindVertexArray(vao);
            GLES20.glBindBuffer(GLES30.GL_ARRAY_BUFFER, array);
            GLES20.glColorMask(mask[0] != 0, mask[1] != 0, mask[2] != 0, mask[3] != 0);
            for (int i = 0; i < REJECTORS.length; i++) {
                if (enabled[i]) GLES20.glEnable(REJECTORS[i]);
                else GLES20.glDisable(REJECTORS[i]);
            }
            GLES20.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, tex0);
            if (oes) GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes0);
            GLES20.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES20.glBindTexture(GLES30.GL_TEXTURE_2D, tex1);
            GLES20.glActiveTexture(active);
            checkGl("restore query state");
        }

        /**
         * Compares every captured field except oes, which restoreVerified keeps equal by capturing
         * with the same flag.
         */
        boolean same(State other) {
            return draw == other.draw && read == other.read &&
                    program == other.program && active == other.active &&
                    vao == other.vao && array == other.array && tex0 == other.tex0 &&
                    oes0 == other.oes0 && tex1 == other.tex1 &&
                    Arrays.equals(viewport, other.viewport) &&
                    Arrays.equals(mask, other.mask) &&
                    Arrays.equals(enabled, other.enabled);
        }
    }
}
