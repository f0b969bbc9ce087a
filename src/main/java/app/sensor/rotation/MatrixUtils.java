/*
 * Writes a 4x4 identity into sixteen floats starting at offset, which must leave room for all
 * sixteen.
 */
package app.sensor.rotation;

public class MatrixUtils {

    public static void setIdentity(float[] matrix, int offset) {

        for (int i = 0; i < 16; i++) {

            matrix[offset + i] = 0;
        }

        // Every fifth element lies on the diagonal of a 4x4 matrix
        for (int i = 0; i < 16; i += 5) {

            matrix[offset + i] = 1;
        }
    }
}
