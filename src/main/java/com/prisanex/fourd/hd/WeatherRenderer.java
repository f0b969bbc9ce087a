/*
 * Draws a GPU point-sprite particle effect for one weather type and one visual style. The
 * constructor turns the style into numeric constants, splices them as text into vertex and
 * fragment shader sources, compiles the program and loads a texture. It issues GL calls, so it
 * must run on the thread holding the GL context. Each draw call picks a spawn rate from the
 * weather state and writes new particles into an 800-slot ring held in particleData and a direct
 * FloatBuffer. It then binds the interleaved attributes and draws every slot as a point. All
 * motion and fading happen in the vertex shader, driven by current time minus each particle's
 * stored birth time.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.SystemClock;

import com.prisanex.fourd.hd.utils.WeatherState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class WeatherRenderer {
    // Five floats per particle: random, size, delay, x, y
    private static final int STRIDE = 5 * 4;
    /**
     * Ring capacity. draw renders all of these slots each frame, whatever liveCount holds.
     */
    private static final int MAX_PARTICLES = 800;
    /**
     * Static, so every instance shares these. Each draw overwrites them from its own weather value
     * before using them.
     */
    private static long spawnIntervalMs;
    private static int spawnCount;
    /**
     * 800 particles × 5 floats = 4000 floats, mirrored into vertexBuffer slot by slot.
     */
    private final float particleData[] = new float[MAX_PARTICLES * 5];
    private final int textureId;
    FloatBuffer vertexBuffer;
    int program;
    Random random = new Random();
    /**
     * Uptime in milliseconds of the last spawn. Starting at 0 makes the first draw spawn at once,
     * because uptime already exceeds any interval.
     */
    private long lastSpawnMillis = 0;
    /**
     * Subtracted from System.nanoTime() in draw, so callers must pass a value from that same
     * clock.
     */
    private long startNanos;
    private int zoomUniformLoc;
    private WeatherState weather;
    private int style = 0;
    private float phase;
    /**
     * Index of the next ring slot to overwrite. It wraps to 0 at MAX_PARTICLES, so the oldest
     * particle is replaced first.
     */
    private int head;
    private int sizeAttrLoc;
    private int timeUniformLoc;
    /**
     * Counts spawned particles but stops at MAX_PARTICLES.
     */
    private int liveCount;
    private int offset;
    private float elapsedSeconds;
    private int writeIndex;
    int positionAttrLoc;
    private int delayAttrLoc;
    private final int textureUniformLoc;
    private int randomAttrLoc;
    private int mvpMatrixLoc;
    /**
     * Kept as strings because they are pasted straight into the shader source.
     */
    private String xScale = "0.0f";
    private String yScale = "0.1f";
    private String fadeExpr;
    private String pointSizeExpr;

    public WeatherRenderer(Context context, long startTime, int style, WeatherState weather) {

        this.weather = weather;
        this.startNanos = startTime;
        this.style = style;
        float minSize = ParallaxRenderer.dpToPx(13, context);
        float minSizeTwo = ParallaxRenderer.dpToPx(10, context);

        // Only the yScale formulas of styles 1, 2 and 8 use this.
        float particleSize = 15;
        if (weather == WeatherState.SLOW_MOTION_RAIN || weather == WeatherState.BUBBLES) {
            particleSize = 200;
        }

        vertexBuffer = ByteBuffer.allocateDirect(particleData.length * 4).order(
                ByteOrder.nativeOrder()).asFloatBuffer();

        float adjustedSize;
        String sign = "+";

        // Each style fixes point size, drift scales and a fade divisor. Example: style 1 with
        // minSize 39 and particleSize 15 gives yScale 39/60 = 0.65 and xScale 0.325.
        if (style == 1) {
            adjustedSize = (weather == WeatherState.NORMAL_RAIN) ? 0.7f * minSize : 0.18f * minSize;
            pointSizeExpr = "gl_PointSize = a_size * " + adjustedSize + ";\n";
            yScale = "" + (minSize / (particleSize + 45));
            xScale = "" + (minSize / (particleSize + 45)) / 2;
            fadeExpr = "1.0";
            // The default shader writes yScale*yScale, so style 1 moves y by 0.65×0.65 ≈ 0.42 ×
            // elapsed × a_size. Styles 8 and 9 keep "+", so they add the offset rather than
            // subtract it.
            sign = " -";
        } else if (style == 2) {
            adjustedSize = (weather == WeatherState.NORMAL_RAIN) ? 1.2f * minSize : 0.22f * minSize;
            pointSizeExpr = "gl_PointSize = a_size * " + adjustedSize + ";\n";
            yScale = "" + (minSize / (particleSize + 35));
            xScale = "" + (minSize / (particleSize + 35)) / 2;
            fadeExpr = "1.0";
            sign = " -";
        } else if (style == 3) {
            pointSizeExpr = "gl_PointSize = a_size * " + minSize + ";\n";
            yScale = "0.9";
            xScale = "0.4";
            fadeExpr = "4.0";
            sign = " -";
        } else if (style == 4) {
            pointSizeExpr = "gl_PointSize = a_size * " + minSizeTwo + ";\n";
            yScale = "0.10";
            xScale = "0.0";
            // Example in the default shader: opacity = 0.5 − t/(24×a_size), so a size-2 particle
            // is fully faded after 24 s.
            fadeExpr = "24.0";
            sign = " -";
        } else if (style == 5) {
            pointSizeExpr = "gl_PointSize = a_size * " + (minSizeTwo + (0.15 * minSizeTwo)) + ";\n";
            yScale = "0.15";
            xScale = "0.01";
            fadeExpr = "29.0";
            sign = " -";
        } else if (style == 7) {
            pointSizeExpr = "gl_PointSize = a_size * " + minSize + ";\n";
            yScale = "0.3";
            xScale = "-0.5";
            fadeExpr = "2.5";
            sign = " -";
        } else if (style == 8) {
            adjustedSize = 0.22f * minSize;
            pointSizeExpr = "gl_PointSize = a_size * " + adjustedSize + ";\n";
            yScale = "" + (minSize / (particleSize + 5));
            xScale = "0.0";
            fadeExpr = "1.0";
        } else if (style == 9) {
            adjustedSize = 0.22f * minSize;
            pointSizeExpr = "gl_PointSize = a_size * " + adjustedSize + ";\n";
            // With minSize 39 this is about 0.016, a slow rise for the dust shader.
            yScale = "" + (minSize / 2405.0f);
            xScale = "0.0";
            fadeExpr = "45.0";
        } else {
            // The size factor is concatenated as a double, so the GLSL literal carries its full
            // decimal text.
            pointSizeExpr = "gl_PointSize = a_size * " + (minSizeTwo - (0.3 * minSizeTwo)) + ";\n";
            yScale = "0.25";
            xScale = "0.0";
            fadeExpr = "28.0";
            sign = " -";
        }

        // The default shader leaves a particle at its spawn point until u_time passes its delay.
        // It then moves it linearly by the squared scales times elapsed time and size. The final w
        // is forced to 1.0 after the MVP transform.
        String defVsh = "" +
                "attribute vec4 a_position;\n" +
                "attribute float a_random;\n" +
                "attribute float a_size;\n" +
                "attribute float u_delay;\n" +
                "uniform float u_zoom;\n" +
                "uniform float u_time;\n" +
                " uniform mat4 u_mvpMatrix; \n" +
                "varying float elapsed_time;\n" +
                "varying float opacity;\n" +
                "void main()\n" +
                "{\n" +
                pointSizeExpr +
                "gl_PointSize += u_zoom;\n" +
                "gl_Position = a_position;\n" +
                "elapsed_time = u_time - u_delay;\n" +
                "if(elapsed_time >= 0.0 ){  \n" +
                "gl_Position.y = a_position.y  " + sign + yScale + "*" + yScale + " * elapsed_time*a_size;\n" +
                "gl_Position.x = a_position.x  " + sign + xScale + "*" + xScale + " * elapsed_time*a_size;\n" +
                "opacity = 0.5;\n" +
                "opacity -= (elapsed_time / (" + fadeExpr + "*a_size));\n" +
                "}\n" +
                "gl_Position = (u_mvpMatrix*gl_Position); \n" +
                " gl_Position.w = 1.0;   }";

        // Falling-star shader. Scales are not squared and opacity starts at 0.5 + 0.15×size.
        // Elapsed×size/fade is subtracted, so bigger stars start brighter but fade sooner.
        String starVsh = "" +
                "attribute vec4 a_position;\n" +
                "attribute float a_random;\n" +
                "attribute float a_size;\n" +
                "attribute float u_delay;\n" +
                "uniform float u_zoom;\n" +
                "uniform float u_time;\n" +
                " uniform mat4 u_mvpMatrix; \n" +
                "varying float elapsed_time;\n" +
                "varying float opacity;\n" +
                "void main()\n" +
                "{\n" +
                pointSizeExpr +
                "gl_PointSize += u_zoom;\n" +
                "gl_Position = a_position;\n" +
                "elapsed_time = u_time - u_delay;\n" +
                "if(elapsed_time >= 0.0 ){  \n" +
                "gl_Position.y = a_position.y - " + yScale + " * elapsed_time*a_size;\n" +
                "gl_Position.x = a_position.x - " + xScale + " * elapsed_time*a_size;\n" +
                "opacity = 0.5 + (a_size*0.15);\n" +
                "opacity -= (elapsed_time / (" + fadeExpr + "/a_size));\n" +
                "}\n" +
                "gl_Position = (u_mvpMatrix*gl_Position); \n" +
                " gl_Position.w = 1.0;   }";

        // Dust rises and sways by (0.5 − a_random). GLSL evaluates fade/a_random*2.0 left to
        // right, giving opacity = 0.55r − t·r/(2·fade). With style 9 (fade 45) and r = 0.5 this is
        // 0.275 − t/180, reaching zero at t = 49.5 s.
        String dustVsh = "" +
                "attribute vec4 a_position;\n" +
                "attribute float a_random;\n" +
                "attribute float a_size;\n" +
                "attribute float u_delay;\n" +
                "uniform float u_zoom;\n" +
                "uniform float u_time;\n" +
                " uniform mat4 u_mvpMatrix; \n" +
                "varying float elapsed_time;\n" +
                "varying float opacity;\n" +
                "varying float random;\n" +
                "void main()\n" +
                "{\n" +
                pointSizeExpr +
                "gl_PointSize += u_zoom;\n" +
                "gl_Position = a_position;\n" +
                "random = a_random;\n" +
                "elapsed_time = u_time - u_delay;\n" +
                "if(elapsed_time >= 0.0 ){  \n" +
                "gl_Position.y = a_position.y + " + yScale + " * elapsed_time*a_size*1.0;\n" +
                "gl_Position.x = a_position.x  - 0.07*((0.5-a_random) * elapsed_time * a_random);\n" +
                "opacity =  a_random*0.55  - (elapsed_time / (" + fadeExpr + "/a_random*2.0));\n" +
                "}\n" +
                "gl_Position = (u_mvpMatrix*gl_Position); \n" +
                " gl_Position.w = 1.0;   }";

        // Only styles 7 and 9 get their own vertex shader; every other style uses defVsh.
        String customVsh = defVsh;

        if (style == 7) {
            customVsh = starVsh;
        } else if (style == 9) {
            customVsh = dustVsh;
        }

        /****fshDef used for general particle systems*****/
        String fshDef = "" +
                "precision mediump float;" +
                "uniform sampler2D s_texture; \n" +
                "uniform float u_time; \n" +
                "uniform float u_zoom; \n" +
                "varying float opacity; \n" +
                "void main()                                          \n" +
                "{                                                    \n" +
                "  vec4 color;                                     \n" +
                "  color = texture2D( s_texture, gl_PointCoord );  \n" +
                "  color.a = opacity * color.a;                    \n" +
                "  gl_FragColor = color;                      \n" +
                "}                                                    \n";

        // Dividing by opacity and then multiplying by 5×opacity and again by opacity nets rgb × 5
        // × opacity when opacity is nonzero. With opacity 0.4 that scales colour by 2.0. Alpha
        // stays the texture's.
        String fshSpark = "" +
                "precision mediump float;" +
                "uniform sampler2D s_texture; \n" +
                "uniform float u_time; \n" +
                "uniform float u_zoom; \n" +
                "varying float opacity; \n" +
                "void main()                                          \n" +
                "{                                                    \n" +
                "  vec4 color;                                     \n" +
                "  color = texture2D( s_texture, gl_PointCoord );  \n" +
                "color.rgb /= opacity; \n" +
                "color.rgb = ((color.rgb) * 5.0*opacity) ;" +
                "color.rgb *= opacity;  gl_FragColor = color;                      \n" +
                "}                                                    \n";

        // Same arithmetic as fshSpark, chosen for style 9.
        String fshDust = "" +
                "precision mediump float;" +
                "uniform sampler2D s_texture; \n" +
                "uniform float u_time; \n" +
                "uniform float u_zoom; \n" +
                "varying float opacity; \n" +
                "void main()                                          \n" +
                "{                                                    \n" +
                "  vec4 color;                                     \n" +
                "  color = texture2D( s_texture, gl_PointCoord );  \n" +
                "color.rgb /= opacity; \n" +
                "color.rgb = ((color.rgb) * 5.0*opacity) ;" +
                "color.rgb *= opacity;  gl_FragColor = color;                      \n" +
                "}                                                    \n";

        //choose fragment shader program
        String customFsh = fshDef;
        if (style == 7) {
            customFsh = fshSpark;
        } else if (style == 9) {
            customFsh = fshDust;
        }

        program = ShaderUtils.createProgram(customVsh, customFsh);
        randomAttrLoc = GLES20.glGetAttribLocation(program, "a_random");
        positionAttrLoc = GLES20.glGetAttribLocation(program, "a_position");
        sizeAttrLoc = GLES20.glGetAttribLocation(program, "a_size");
        textureUniformLoc = GLES20.glGetUniformLocation(program, "s_texture");
        // u_delay is declared as a per-vertex attribute in the shaders, so it needs an attribute
        // lookup.
        delayAttrLoc = GLES20.glGetAttribLocation(program, "u_delay");
        mvpMatrixLoc = GLES20.glGetUniformLocation(program, "u_mvpMatrix");
        timeUniformLoc = GLES20.glGetUniformLocation(program, "u_time");
        zoomUniformLoc = GLES20.glGetUniformLocation(program, "u_zoom");
        // Styles 7, 8 and 9 pick a fixed texture first. Otherwise slow-motion rain uses drop6 for
        // style 1 and drop5 for others. All remaining cases use r62 for style 1 and r63 otherwise.
        textureId = style == 7 ? loadTexture(context, R.drawable.falling_star) :
                style == 8 ? loadTexture(context, R.drawable.drop5) :
                        style == 9 ? loadTexture(context, R.drawable.dust) :
                                weather == WeatherState.SLOW_MOTION_RAIN ? style == 1 ? loadTexture(context, R.drawable.drop6) : loadTexture(context, R.drawable.drop5) :
                                        style == 1 ? loadTexture(context, R.drawable.r62) : loadTexture(context, R.drawable.r63);


    }

    /**
     * Creates one GL texture from a drawable. It needs a current GL context and throws if GL
     * returns texture name 0.
     */
    public static int loadTexture(final Context context, final int resourceId) {
        int textures[] = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        if (textures[0] != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without pre-scaling, the bitmap keeps the file's own pixel size rather than one
            // adjusted for screen density.
            options.inScaled = false;   // No pre-scaling
            //Read in the resource
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            //Bind to the texture in OpenGL
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
            //Set filtering
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            // Nearest filtering keeps sprite pixels sharp when points are scaled.
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            //Load the bitmap into the bound texture.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            //Recycle the bitmap, since it's data has been loaded into OpenGL.
            bitmap.recycle();
        }
        if (textures[0] == 0) {
            throw new RuntimeException("Error loading texture.");
        }
        return textures[0];
    }

    /**
     * Writes count particles into the ring at head. Floats are random [0,1), size [0.9,3.9), birth
     * time, x and y. Style 7 gives x in [−2.9,−0.1), styles 8 and 9 give x in (−0.8,1.2], and the
     * rest give x and y in (−1,1].
     */
    public void spawnParticles(float currentTime, int count) {
        try {
            for (int i = 0; i < count; i++) {
                offset = head * 5;
                head++;
                if (liveCount < MAX_PARTICLES) liveCount++;
                if (head == MAX_PARTICLES) head = 0;

                // A slot is written only while its 5 floats fit in the 4000-float buffer.
                if ((offset + 5) <= particleData.length) {
                    writeIndex = offset;
                    particleData[writeIndex++] = random.nextFloat();
                    particleData[writeIndex++] = random.nextFloat() * 3.0f + 0.9f;
                    particleData[writeIndex++] = currentTime;
                    if (style == 7) {
                        particleData[writeIndex++] = random.nextFloat() * 2.80f - 1.4f - 1.5f;
                    } else if (style == 8) {
                        particleData[writeIndex++] = -0.8f + ((1.0f - random.nextFloat()) * 2.0f);
                    } else if (style == 9) {
                        particleData[writeIndex++] = -0.8f + ((1.0f - random.nextFloat()) * 2.0f);
                    } else {
                        particleData[writeIndex++] = (0.5f - random.nextFloat()) * 2.0f;
                    }
                    if (style == 9) {
                        // Dust always starts at the same low y, so it enters from one edge.
                        particleData[writeIndex++] = -0.9f;
                    } else {
                        particleData[writeIndex++] = (0.5f - random.nextFloat()) * 2.0f;
                    }

                    // Copies only the five new floats into the direct buffer at the same offset,
                    // then rewinds it for the attribute binding in draw.
                    vertexBuffer.position(offset);
                    vertexBuffer.put(particleData, offset, 5);
                    vertexBuffer.position(0);
                }
            }
            // draw sets lastSpawnMillis to the current uptime right after this call returns.
            lastSpawnMillis = 0;
        } catch (Exception Ex) {

        }
    }

    public void draw(float[] mvpMatrix, float zoom) {
        // A weather value with no case here keeps whatever the shared static fields held before.
        switch (weather) {
            case SLOW_MOTION_RAIN:
                spawnIntervalMs = 180;
                spawnCount = 6;
                break;
            case NORMAL_RAIN:
                spawnIntervalMs = 30;
                spawnCount = 8;
                break;
            case LIGHT_RAIN:
                spawnIntervalMs = 300;
                spawnCount = 4;
                break;
            case SNOW:
                spawnIntervalMs = 80;
                spawnCount = 6;
                break;
            case FALLING_STARS:
                spawnIntervalMs = 1000;
                spawnCount = 2;
                break;
            case BUBBLES:
                spawnIntervalMs = 400;
                spawnCount = 3;
                break;
            case DUST:
                spawnIntervalMs = 200;
                spawnCount = 4;
                break;
        }
        phase = phase < 99 ? phase + 0.025f : 0.0f;
        // The same seconds value is passed as birth time when spawning and as u_time, so the
        // shader's elapsed_time equals seconds since that particle spawned.
        elapsedSeconds = (System.nanoTime() - startNanos) / 1000000000.0f;
        // Example: NORMAL_RAIN at a steady 60 fps spawns on every second frame (33 ms > 30 ms).
        // That adds 8 particles each time, about 240 per second, so the 800-slot ring recycles
        // about every 3.3 s.
        if (((SystemClock.uptimeMillis() - lastSpawnMillis) > spawnIntervalMs)) {
            spawnParticles(elapsedSeconds, spawnCount);
            lastSpawnMillis = SystemClock.uptimeMillis();
        }

        glUseProgram(program);

        glUniform1f(timeUniformLoc, elapsedSeconds);
        glUniform1f(zoomUniformLoc, zoom);

        //bind attributes
        vertexBuffer.position(0);
        // Each attribute starts at its own float within a particle (0 random, 1 size, 2 delay, 3
        // and 4 position x and y). STRIDE steps 20 bytes to the next particle.
        glVertexAttribPointer(randomAttrLoc, 1, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(randomAttrLoc);

        vertexBuffer.position(1);
        glVertexAttribPointer(sizeAttrLoc, 1, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(sizeAttrLoc);

        vertexBuffer.position(2);
        glVertexAttribPointer(delayAttrLoc, 1, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(delayAttrLoc);

        vertexBuffer.position(3);
        glVertexAttribPointer(positionAttrLoc, 2, GL_FLOAT, false, STRIDE, vertexBuffer);
        glEnableVertexAttribArray(positionAttrLoc);

        // Blend modes differ by style: additive with alpha for styles 1 and 9, pure additive for
        // stars, and ONE/ONE_MINUS_SRC_COLOR for all other styles.
        glEnable(GL_BLEND);

        switch (style) {
            case 1:
                glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                break;
            case 9: //dust
                glBlendFunc(GL_SRC_ALPHA, GL_ONE);
                break;
            case 7: //falling star
                glBlendFunc(GL_ONE, GL_ONE);
                break;
            default:
                glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_COLOR);
                break;
        }

        //set our particle texture
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureId);
        glUniform1i(textureUniformLoc, 0);

        glUniformMatrix4fv(mvpMatrixLoc, 1, false, mvpMatrix, 0);

        // Draws every slot, not just liveCount, so slots never written are drawn too, with zeroed
        // data.
        glDrawArrays(GL_POINTS, 0, MAX_PARTICLES);

    }

    /**
     * Maps clip space onto the whole surface from its top-left corner to the given width and
     * height.
     */
    public void setViewport(GL10 gl, int surfaceWidth, int surfaceHeight) {
        glViewport(0, 0, surfaceWidth, surfaceHeight);
    }
}
