/*
 * Builds a GL program from vertex and fragment source in two stages. loadShader compiles one stage
 * and returns 0 on failure. createProgram then attaches both shaders, links them and checks
 * GL_LINK_STATUS. Every failure comes back as 0 rather than as an exception, so callers test the
 * result for 0.
 */
package com.prisanex.fourd.hd;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles and links the GLSL programs of the layers and effects. Needs a current GL context.
 */
public class ShaderUtils {

    private static final String TAG = "ShaderUtils";

    /**
     * Returns the linked program, or 0 when a shader does not compile or the program does not link
     * (the log says why).
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        // A failed vertex shader stops the build here, before the fragment stage is created.
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            return 0;
        }
        // glCreateProgram returns 0 when it cannot create an object; then nothing is attached or
        // linked and 0 is returned.
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            // GL writes the status into element 0 of this one-slot array.
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                // The program object is deleted so a failed link leaves none behind, and the
                // caller gets 0.
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // The compile status is 0 (GL_FALSE) on failure; the info log is read before the
            // delete because it belongs to the shader object.
            if (compiled[0] == 0) {
                Log.e(TAG, "Could not compile shader " + shaderType + ": " + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }
}
