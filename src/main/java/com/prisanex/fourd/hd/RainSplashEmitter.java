/*
 * Keeps a fixed ring of 64 splashes in one interleaved float buffer and lets the GPU animate them.
 * Each slot stores a position and a birth time, and the vertex shader derives age, fade and size
 * from the current time, so the CPU only writes new slots. draw spawns a pair when the interval
 * has passed, sets the clock and draws every slot as a point; dead or unused slots come out fully
 * transparent.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.prisanex.fourd.hd.utils.WeatherState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

/**
 * Splashes of the rain FX (modes 1 and 2): drops burst on the lower part of the screen, each a
 * point sprite that widens and fades within a third of a second. Drawn over the top layer, like
 * the WeatherRenderer's particles (same texture loader and GL point sprites), but the splashes do
 * not fall, so it has its own shader.
 */
public class RainSplashEmitter {
    // Three floats per splash: x, y, time of birth in seconds since startTime
    private static final int STRIDE = 3 * 4;
    /**
     * A slot is reused after 32 spawn pairs. At the 40 ms interval that is 1.28 s, well past the
     * 0.35 s life, so no visible splash is overwritten.
     */
    private static final int MAX_SPLASHES = 64;
    /**
     * This is concatenated into the shader as Java float text such as 0.35, which always carries a
     * decimal point, as does size below, so both are valid GLSL float literals.
     */
    private static final float LIFE_SECONDS = 0.35f;

    private final float[] splashData = new float[MAX_SPLASHES * 3];
    private final FloatBuffer vertexBuffer;
    private final Random random = new Random();
    private final long startNanos;
    private final long spawnIntervalMs;
    private final int program;
    private final int textureId;
    private final int positionAttrLoc, bornAttrLoc, timeUniformLoc, mvpMatrixLoc, textureUniformLoc;
    private long lastSpawnMillis;
    /**
     * Next slot to overwrite; wraps to 0 after 63.
     */
    private int head;

    /**
     * Needs a current GL context. startTime is a System.nanoTime() value; slow-motion rain splashes
     * less often.
     */
    public RainSplashEmitter(Context context, long startTime, int style, WeatherState weather) {
        this.startNanos = startTime;
        this.spawnIntervalMs = weather == WeatherState.SLOW_MOTION_RAIN ? 180 : 40;
        float size = ParallaxRenderer.dpToPx(style == 1 ? 14 : 20, context);
        for (int i = 0; i < MAX_SPLASHES; i++) {
            splashData[i * 3 + 2] = -1000f;   // never born: invisible
        }
        vertexBuffer = ByteBuffer.allocateDirect(splashData.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.put(splashData).position(0);

        // Opacity starts at 0.6 and falls linearly to 0 over LIFE_SECONDS, while the point grows
        // from 0.3 to 1.3 times size, e.g. 6 to 26 px for a 20 px size. Forcing w to 1 leaves x
        // and y without a perspective divide.
        String vsh = "" +
                "attribute vec2 a_position;\n" +
                "attribute float a_born;\n" +
                "uniform float u_time;\n" +
                "uniform mat4 u_mvpMatrix;\n" +
                "varying float opacity;\n" +
                "void main() {\n" +
                "  float age = (u_time - a_born) / " + LIFE_SECONDS + ";\n" +
                "  opacity = (age >= 0.0 && age <= 1.0) ? 0.6 * (1.0 - age) : 0.0;\n" +
                "  gl_PointSize = " + size + " * (0.3 + age);\n" +
                "  gl_Position = u_mvpMatrix * vec4(a_position, 0.0, 1.0);\n" +
                "  gl_Position.w = 1.0;\n" +
                "}\n";
        String fsh = "" +
                "precision mediump float;\n" +
                "uniform sampler2D s_texture;\n" +
                "varying float opacity;\n" +
                "void main() {\n" +
                "  vec4 color = texture2D(s_texture, gl_PointCoord);\n" +
                "  color.a *= opacity;\n" +
                "  gl_FragColor = color;\n" +
                "}\n";
        program = ShaderUtils.createProgram(vsh, fsh);
        positionAttrLoc = GLES20.glGetAttribLocation(program, "a_position");
        bornAttrLoc = GLES20.glGetAttribLocation(program, "a_born");
        timeUniformLoc = GLES20.glGetUniformLocation(program, "u_time");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        textureUniformLoc = GLES20.glGetUniformLocation(program, "s_texture");
        textureId = WeatherRenderer.loadTexture(context, R.drawable.drop5);
    }

    private void spawn(float now) {
        int offset = head * 3;
        // x spans -1 to 1 and y spans -1 to -0.2, the lower part of the surface before the matrix
        // is applied.
        splashData[offset] = (0.5f - random.nextFloat()) * 2.0f;
        splashData[offset + 1] = -1.0f + random.nextFloat() * 0.8f;
        splashData[offset + 2] = now;
        // Only the three floats of this slot are copied into the direct buffer, and then the
        // position is rewound for drawing.
        vertexBuffer.position(offset);
        vertexBuffer.put(splashData, offset, 3);
        vertexBuffer.position(0);
        head = (head + 1) % MAX_SPLASHES;
    }

    /**
     * Call once per frame on the GL thread: adds two splashes when the interval has passed, then
     * draws all of them.
     */
    public void draw(float[] mvpMatrix) {
        float now = (System.nanoTime() - startNanos) / 1000000000.0f;
        // lastSpawnMillis starts at 0, so the first frame always spawns. When frames come slower
        // than the interval, one pair is added per frame.
        if (SystemClock.uptimeMillis() - lastSpawnMillis > spawnIntervalMs) {
            spawn(now);
            spawn(now);
            lastSpawnMillis = SystemClock.uptimeMillis();
        }
        glUseProgram(program);
        glUniform1f(timeUniformLoc, now);

        vertexBuffer.position(0);
        glVertexAttribPointer(positionAttrLoc, 2, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(positionAttrLoc);
        // Birth times start two floats into each 12-byte record.
        vertexBuffer.position(2);
        glVertexAttribPointer(bornAttrLoc, 1, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(bornAttrLoc);
        vertexBuffer.position(0);

        glEnable(GL_BLEND);
        // Additive blending: splashes only brighten what is below them, weighted by their faded
        // alpha.
        glBlendFunc(GL_SRC_ALPHA, GL_ONE);
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureUniformLoc, 0);
        glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);
        glDrawArrays(GL_POINTS, 0, MAX_SPLASHES);
    }

    public void setViewport(GL10 gl, int surfaceWidth, int surfaceHeight) {
        glViewport(0, 0, surfaceWidth, surfaceHeight);
    }
}
