/*
 * Four floats in one array, x, y, z, w at indices 0 to 3, with named accessors; getScalar and
 * setScalar are aliases for w.
 */
package app.sensor.rotation;

public class Vector4 {
    protected float[] values = {0, 0, 0, 0};

    public Vector4() {

        values[0] = 0;
        values[1] = 0;
        values[2] = 0;
        values[3] = 0;
    }

    public float[] getValues() {

        // Returns the backing array itself, so writes through it change this vector, and
        // SensorManager reads rotationQuat this way.
        return values;
    }

    public void copyFrom(Vector4 vec) {

        // Copies element by element so this vector keeps its own array rather than sharing vec's.
        values[0] = vec.values[0];
        values[1] = vec.values[1];
        values[2] = vec.values[2];
        values[3] = vec.values[3];
    }

    public float getW() {

        return values[3];
    }

    public float getX() {

        return values[0];
    }

    public float getY() {

        return values[1];
    }

    public float getZ() {

        return values[2];
    }

    public void setW(float t) {

        values[3] = t;
    }

    public void setX(float t) {

        values[0] = t;
    }

    public void setY(float t) {

        values[1] = t;
    }

    public void setZ(float t) {

        values[2] = t;
    }

    public float getScalar() {

        return getW();
    }

    public void setScalar(float s) {

        setW(s);
    }

    @Override
    public String toString() {

        return "X:" + values[0] + " Y:" + values[1] + " Z:" + values[2] + " W:" + values[3];
    }
}
