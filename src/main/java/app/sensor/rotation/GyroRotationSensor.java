/*
 * Integrates gyroscope angular velocity into the shared orientation quaternion and refreshes the
 * rotation matrix after each event.
 */
package app.sensor.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class GyroRotationSensor extends BaseSensorListener {

    private final Quaternion deltaQuat = new Quaternion();

    private long lastTimestamp;

    private double angularSpeed = 0;
    private Quaternion rotationQuat = new Quaternion();

    public GyroRotationSensor(SensorManager manager, boolean highAccuracy) {

        super(manager, highAccuracy);

        sensors.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
    }

    /**
     * Extract the speed from sensor event
     * Produce the correct delta quaternion
     * Rotate the actual orientation with the new delta rotation
     */
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // The first event only records its timestamp, because a time step needs two events.
            if (lastTimestamp != 0) {

                // Event timestamps are in nanoseconds; this factor turns their difference into
                // seconds.
                float timeFactor = 1.0f / 1000000000.0f;

                float deltaTime = (event.timestamp - lastTimestamp) * timeFactor;
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                angularSpeed = Math.sqrt(x * x + y * y + z * z);

                // Below 0.1 rad/s the axis stays unnormalised and is used as sent.
                if (angularSpeed > 0.1f) {
                    x /= angularSpeed;
                    y /= angularSpeed;
                    z /= angularSpeed;
                }

                // Example: rates (0, 0, 2) rad/s over 0.01 s give speed 2, axis (0, 0, 1),
                // half-angle 0.01, so the delta is about (0, 0, 0.0099998, -0.99995).
                double thetaOverTwo = (angularSpeed * deltaTime) / 2.0;

                double sinThetaOverTwo = Math.sin(thetaOverTwo);
                double cosThetaOverTwo = Math.cos(thetaOverTwo);

                deltaQuat.setX((float) (x * sinThetaOverTwo));
                deltaQuat.setY((float) (y * sinThetaOverTwo));
                deltaQuat.setZ((float) (z * sinThetaOverTwo));
                // The scalar is stored negated; the negation is undone on rotationQuat before the
                // matrix is built.
                deltaQuat.setW(-(float) cosThetaOverTwo);

                synchronized (lock) {
                    // Pre-multiplies: orientation becomes delta times orientation, written back
                    // into the same instance.
                    deltaQuat.multiply(orientation, orientation);
                }

                // Get rotation matrix
                rotationQuat.setFrom(orientation);
                rotationQuat.setScalar(-rotationQuat.getScalar());

                synchronized (lock) {
                    // getRotationMatrixFromVector reads the four values as x, y, z, w and writes a
                    // 4x4 matrix into the 16-element array.
                    SensorManager.getRotationMatrixFromVector(
                            rotationMatrix.matrix,
                            rotationQuat.getValues()
                    );
                }
            }

            lastTimestamp = event.timestamp;
        }
    }
}
