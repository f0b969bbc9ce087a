/*
 * Draws one image of a layered parallax picture as a textured quad with OpenGL ES 2.0. The
 * constructor builds a shader program for this layer alone, adding the depth-shift line only when
 * a mask is used, and uploads the image and optional mask as textures. draw binds them, sets
 * shift, alpha and blending and draws the quad; release frees the GL objects. loaded turns true
 * only after upload and gates both draw and release.
 */
package com.prisanex.fourd.hd;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One textured quad of the parallax stack, from -1 to 1 on x and y; the renderer places and scales
 * it through the matrix it passes to draw.
 *
 * <p>A mask is a depth image of the layer: each pixel of the image is shifted by its depth times the
 * tilt angles divided by maskMode, so a higher maskMode moves the picture less. The old shader
 * shifts by the depth itself, the new one by the depth around mid grey, which keeps the middle
 * depth in place. fxMode 9 (neon) makes the layer pulse.</p>
 *
 * <p>Must be created on the GL thread: the textures are uploaded here, so the bitmaps may be
 * recycled once the layer exists.</p>
 */
public class ParallaxLayer {

    // x, y, z, u, v per corner; u runs against x because the camera looks from -z
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f, 1f,
             1f, -1f, 0f, 0f, 1f,
            -1f,  1f, 0f, 1f, 0f,
             1f,  1f, 0f, 0f, 0f,
    };
    private static final int STRIDE = 5 * 4;

    private static final String VERTEX_SHADER = "" +
            "uniform mat4 u_mvpMatrix;\n" +
            "attribute vec4 a_position;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 v_texCoord;\n" +
            "void main() {\n" +
            "  gl_Position = u_mvpMatrix * a_position;\n" +
            "  v_texCoord = a_texCoord;\n" +
            "}\n";

    public float posX;
    public float posY;
    public float scaleX;
    public float scaleY;
    /** True while the layer has an uploaded image to draw. */
    public boolean loaded;

    /**
     * hasMask requires maskMode above 0, so draw never divides by zero when it divides by
     * maskMode.
     */
    private final int maskMode;
    private final int fxMode;
    private final boolean hasMask;
    private final FloatBuffer vertexBuffer;
    /**
     * Slot 0 holds the image and slot 1 the mask; the second name is generated only when there is
     * a mask.
     */
    private final int[] textures = new int[2];
    private int program;
    private int positionLoc, texCoordLoc, mvpLoc, textureLoc, maskLoc, shiftLoc, alphaLoc;

    public ParallaxLayer(int themeId, float posX, float posY, float scaleX, float scaleY, Bitmap image, Bitmap mask, int maskMode) {
        this(themeId, posX, posY, scaleX, scaleY, image, mask, maskMode, false, 0);
    }

    public ParallaxLayer(int themeId, float posX, float posY, float scaleX, float scaleY, Bitmap image, Bitmap mask, int maskMode,
                         boolean newShader, int fxMode) {
        this.posX = posX;
        this.posY = posY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.maskMode = maskMode;
        this.fxMode = fxMode;
        this.hasMask = mask != null && maskMode > 0;

        // A direct buffer in native byte order is needed because GL reads the vertices straight
        // from native memory. The position is rewound after filling so reading starts at the first
        // corner.
        vertexBuffer = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(QUAD).position(0);

        // Without an image, no program or texture is made and loaded stays false, so draw and
        // release do nothing.
        if (image == null) {
            return;
        }
        // With the new expression a mid grey of 0.5 gives depth 0 and stays put, white moves by
        // half of u_shift and black by minus half. With the old one, 0.5 already moves by half of
        // u_shift.
        String depth = newShader ? "(texture2D(s_mask, v_texCoord).r - 0.5)" : "texture2D(s_mask, v_texCoord).r";
        String fragmentShader = "" +
                "precision mediump float;\n" +
                "uniform sampler2D s_texture;\n" +
                "uniform sampler2D s_mask;\n" +
                "uniform vec2 u_shift;\n" +
                "uniform float u_alpha;\n" +
                "varying vec2 v_texCoord;\n" +
                "void main() {\n" +
                "  vec2 uv = v_texCoord;\n" +
                (hasMask ? "  uv += " + depth + " * u_shift;\n" : "") +
                "  gl_FragColor = texture2D(s_texture, uv) * u_alpha;\n" +
                "}\n";
        program = ShaderUtils.createProgram(VERTEX_SHADER, fragmentShader);
        positionLoc = GLES20.glGetAttribLocation(program, "a_position");
        texCoordLoc = GLES20.glGetAttribLocation(program, "a_texCoord");
        mvpLoc = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        textureLoc = GLES20.glGetUniformLocation(program, "s_texture");
        maskLoc = GLES20.glGetUniformLocation(program, "s_mask");
        shiftLoc = GLES20.glGetUniformLocation(program, "u_shift");
        alphaLoc = GLES20.glGetUniformLocation(program, "u_alpha");

        GLES20.glGenTextures(hasMask ? 2 : 1, textures, 0);
        upload(textures[0], image);
        if (hasMask) {
            upload(textures[1], mask);
        }
        loaded = true;
    }

    /**
     * Clamping keeps shifted coordinates outside 0 to 1 on the edge pixels instead of wrapping to
     * the far side. No mipmaps are made, so the minifying filter must be a non-mipmap one such as
     * LINEAR for the texture to be complete.
     */
    private static void upload(int texture, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * blendMode 0 draws over what is below, 1 adds light to it, 2 screens it. The angles (degrees)
     * shift a masked layer's pixels by their depth.
     */
    public void draw(float[] mvp, int blendMode, float angleX, float angleY) {
        if (!loaded) {
            return;
        }
        GLES20.glUseProgram(program);

        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionLoc);
        // Both attributes read the one interleaved buffer, and GL takes the buffer's current
        // position as the start. So the texture coordinates begin three floats in, and the
        // position is reset afterwards.
        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, STRIDE, vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        vertexBuffer.position(0);

        GLES20.glUniformMatrix4fv(mvpLoc, 1, false, mvp, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glUniform1i(textureLoc, 0);
        if (hasMask) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
            GLES20.glUniform1i(maskLoc, 1);
            // Turning around the y axis moves the picture horizontally, and turning around x moves
            // it vertically with the sign reversed; e.g. angleY 6, angleX 3 and maskMode 3 give
            // u_shift (2, -1).
            GLES20.glUniform2f(shiftLoc, angleY / maskMode, -angleX / maskMode);
        }
        float alpha = 1f;
        if (fxMode == 9) {
            // Alpha swings between 0.3 and 1.0, once every 2π × 400 ms, about 2.5 seconds.
            alpha = 0.65f + 0.35f * (float) Math.sin(SystemClock.uptimeMillis() / 400.0);
        }
        GLES20.glUniform1f(alphaLoc, alpha);

        // Bitmaps are uploaded with premultiplied alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // Case 1 adds source to destination; case 2 computes src + dst × (1 − src), the screen
        // formula. Any other value falls to the premultiplied over blend.
        switch (blendMode) {
            case 1:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
                break;
            case 2:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_COLOR);
                break;
            default:
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                break;
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release(GL10 gl) {
        if (loaded) {
            GLES20.glDeleteTextures(hasMask ? 2 : 1, textures, 0);
            GLES20.glDeleteProgram(program);
        }
        loaded = false;
    }
}
