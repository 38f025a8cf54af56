/*
 * Supplies OpenGL ES shader sources and pass sizes for a max-reduction pyramid. Each pass writes
 * one output pixel per 2x2 or 4x4 block of the input texture, holding the block's largest red
 * value as opaque grey. levels lists every pass size from the input down to 1x1 using
 * nextDimension. fragmentShader picks the source for the same factor, and both check the factor
 * first.
 */
package com.evvevel.app;

import java.util.ArrayList;

final class FullPixelReductionPlan {
    /**
     * Passes vertex positions through unchanged.
     */
    static final String VERTEX = "attribute vec4 aPosition;void main(){gl_Position=aPosition;}";
    static final int DEFAULT_FACTOR = 2;
    /**
     * The block origin is the output pixel index times 2, plus half a texel to hit the texel
     * centre; uInvSize must be one over the input size so each neighbour lies one texel away.
     */
    private static final String FRAGMENT_2X2 = "precision highp float;uniform sampler2D uTexture;"
            + "uniform vec2 uInvSize;void main(){"
            + "vec2 p=(floor(gl_FragCoord.xy)*2.+.5)*uInvSize;"
            + "float a=texture2D(uTexture,p).r;"
            + "float b=texture2D(uTexture,p+vec2(uInvSize.x,0.)).r;"
            + "float c=texture2D(uTexture,p+vec2(0.,uInvSize.y)).r;"
            + "float d=texture2D(uTexture,p+uInvSize).r;"
            + "float m=max(max(a,b),max(c,d));gl_FragColor=vec4(m,m,m,1.);}";
    /**
     * Same scheme with 16 samples per output pixel, stepping one texel at a time across the 4x4
     * block.
     */
    private static final String FRAGMENT_4X4 = "precision highp float;uniform sampler2D uTexture;"
            + "uniform vec2 uInvSize;void main(){"
            + "vec2 p=(floor(gl_FragCoord.xy)*4.+.5)*uInvSize;"
            + "float m=texture2D(uTexture,p).r;"
            + "m=max(m,texture2D(uTexture,p+vec2(1.,0.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(2.,0.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(3.,0.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(0.,1.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(1.,1.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(2.,1.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(3.,1.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(0.,2.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(1.,2.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(2.,2.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(3.,2.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(0.,3.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(1.,3.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(2.,3.)*uInvSize).r);"
            + "m=max(m,texture2D(uTexture,p+vec2(3.,3.)*uInvSize).r);"
            + "gl_FragColor=vec4(m,m,m,1.);}";

    private FullPixelReductionPlan() {}

    static String fragmentShader(int factor) {
        requireFactor(factor);
        return factor == 2 ? FRAGMENT_2X2 : FRAGMENT_4X4;
    }

    static int nextDimension(int input, int factor) {
        requireFactor(factor);
        if (input < 1) throw new IllegalArgumentException("Positive reduction dimension required");
        // Ceiling division, so a partial block still gets an output pixel: 5 with factor 2 gives
        // 3, 2 with factor 4 gives 1, and 1 stays 1.
        return (input - 1) / factor + 1;
    }

    static int[][] levels(int width, int height, int factor) {
        requireFactor(factor);
        if (width < 1 || height < 1) throw new IllegalArgumentException("Positive reduction geometry required");
        ArrayList<int[]> result = new ArrayList<>();
        // Ends because every dimension above 1 strictly shrinks and 1 stays 1; e.g. 5x3 with
        // factor 2 yields 5x3, 3x2, 2x1, 1x1, the first entry being the input size itself.
        while (true) {
            result.add(new int[]{width, height});
            if (width == 1 && height == 1) break;
            width = nextDimension(width, factor); height = nextDimension(height, factor);
        }
        return result.toArray(new int[result.size()][]);
    }

    private static void requireFactor(int factor) {
        if (factor != 2 && factor != 4) throw new IllegalArgumentException("Reduction factor must be 2 or 4");
    }
}
