/*
 * Holds a 16-float matrix, set to identity, that callers read and write directly.
 */
package app.sensor.rotation;

/**
 * 4x4 matrix, initialised to identity
 */

public class Matrix4 {

    public float[] matrix;

    public Matrix4() {

        matrix = new float[16];

        MatrixUtils.setIdentity(matrix, 0);
    }
}
