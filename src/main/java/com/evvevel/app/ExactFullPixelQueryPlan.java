/*
 * Supplies GLSL shaders that mark, at full resolution, which pixels differ between a current frame
 * and a previous one. The vertex shader maps the current coordinates through uMatrix and passes
 * the previous ones through unchanged. The fragment shader discards equal pixels and draws changed
 * ones white.
 */
package com.evvevel.app;

final class ExactFullPixelQueryPlan {
    static final String VERTEX =
        "attribute vec4 aPosition;" +
        "attribute vec2 aTexCoord;" +
        "uniform mat4 uMatrix;" +
        "varying highp vec2 vCurrent;" +
        "varying highp vec2 vPrevious;" +
        "void main(){" +
        "gl_Position=aPosition;" +
        "vCurrent=(uMatrix*vec4(aTexCoord,0.,1.)).xy;" +
        "vPrevious=aTexCoord;" +
        "}";

    /**
     * Channels are rounded to 0..255 levels, so a pixel counts as changed only when some channel
     * differs by at least one level; 0.50 and 0.502 both round to 128.
     */
    private static final String BODY =
        "uniform sampler2D uPrevious;" +
        "varying highp vec2 vCurrent;" +
        "varying highp vec2 vPrevious;" +
        "void main(){" +
        "vec4 a=floor(texture2D(uTexture,vCurrent)*255.+.5);" +
        "vec4 b=floor(texture2D(uPrevious,vPrevious)*255.+.5);" +
        "vec4 d=abs(a-b);" +
        "float m=max(max(d.r,d.g),max(d.b,d.a));" +
        "float changed=step(.5,m);" +
        "if(changed<.5)discard;" +
        "gl_FragColor=vec4(changed,changed,changed,1.);" +
        "}";

    private ExactFullPixelQueryPlan() {}

    /**
     * External preview frames need the OES extension and samplerExternalOES; the prefix also
     * supplies the precision line and the uTexture declaration that BODY uses.
     */
    static String fragmentShader(boolean externalPreview) {
        return (externalPreview
            ? "#extension GL_OES_EGL_image_external : require\n"
            : "") +
            "precision highp float;" +
            "uniform " + (externalPreview
                ? "samplerExternalOES"
                : "sampler2D") +
            " uTexture;" +
            BODY;
    }

    /**
     * Returns {width, height} unchanged once both are at least 1.
     */
    static int[] scratchSize(int width, int height) {
        if (width < 1 || height < 1)
            throw new IllegalArgumentException(
                "Positive full-pixel query geometry required");
        return new int[] { width, height };
    }
}
