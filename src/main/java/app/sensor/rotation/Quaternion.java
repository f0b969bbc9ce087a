/*
 * Quaternion on Vector4's storage, with x, y, z at indices 0 to 2 and scalar w at 3, offering
 * identity reset, copying and multiplication. The private temp vector lets multiply write its
 * result into its own input.
 */
package app.sensor.rotation;

public class Quaternion extends Vector4 {

    private Vector4 temp = new Vector4();

    // Rotation matrix
    private Matrix4 rotation = new Matrix4();

    public Quaternion() {

        // Reset
        reset();
    }

    // Set to identity
    public void reset() {

        // Identity rotation: zero vector part and scalar 1; needed because Vector4 starts at all
        // zeros.
        setX(0.0f);
        setY(0.0f);
        setZ(0.0f);
        setW(1.0f);
    }

    /**
     * Multiply quaternion by another quaternion
     *
     * @param input  Input quaternion
     * @param result Result quaternion
     */
    public void multiply(Quaternion input, Quaternion result) {

        // Multiply directly if input and result are different instances
        if (input != result) {

            // Components follow the Hamilton product this times input; for example i times j, (1,
            // 0, 0, 0) times (0, 1, 0, 0), gives k, (0, 0, 1, 0).
            result.values[3] =
                    values[3] * input.values[3] - values[0] * input.values[0] - values[1] *
                            input.values[1] - values[2] * input.values[2];
            result.values[0] =
                    values[3] * input.values[0] + values[0] * input.values[3] + values[1] *
                            input.values[2] - values[2] * input.values[1];
            result.values[1] =
                    values[3] * input.values[1] + values[1] * input.values[3] + values[2] *
                            input.values[0] - values[0] * input.values[2];
            result.values[2] =
                    values[3] * input.values[2] + values[2] * input.values[3] + values[0] *
                            input.values[1] - values[1] * input.values[0];

        } else {

            // The same instance, so we cache the input and restart with the cached values
            temp.values[0] = input.values[0];
            temp.values[1] = input.values[1];
            temp.values[2] = input.values[2];
            temp.values[3] = input.values[3];

            // Without the copy, writing result.values[3] first would change input's w before the
            // x, y and z lines read it.
            result.values[3] =
                    values[3] * temp.values[3] - values[0] * temp.values[0] - values[1] *
                            temp.values[1] - values[2] * temp.values[2];
            result.values[0] =
                    values[3] * temp.values[0] + values[0] * temp.values[3] + values[1] *
                            temp.values[2] - values[2] * temp.values[1];
            result.values[1] =
                    values[3] * temp.values[1] + values[1] * temp.values[3] + values[2] *
                            temp.values[0] - values[0] * temp.values[2];
            result.values[2] =
                    values[3] * temp.values[2] + values[2] * temp.values[3] + values[0] *
                            temp.values[1] - values[1] * temp.values[0];
        }
    }

    public void setFrom(Quaternion quat) {

        this.copyFrom(quat);
    }

    @Override
    public String toString() {

        return "{X: " + getX() + ", Y:" + getY() + ", Z:" + getZ() + ", W:" + getW() + "}";
    }
}
