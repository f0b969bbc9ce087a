/*
 * Common base for rotation listeners: subclasses add sensors to the list and update orientation
 * and rotationMatrix from sensor callbacks, while other threads read them through getOrientation
 * and copyOrientation. Both sides synchronize on lock, so a reader never sees a half-written
 * matrix or quaternion. start and stop register and unregister every listed sensor.
 */
package app.sensor.rotation;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSensorListener implements SensorEventListener {

    // Lock
    protected final Object lock = new Object();
    /**
     * When true, start registers at SENSOR_DELAY_FASTEST instead of SENSOR_DELAY_GAME.
     */
    private boolean fastDelay;
    protected SensorManager sensorManager;

    // Rotation matrix
    protected final Matrix4 rotationMatrix;

    // Orientation
    protected final Quaternion orientation;

    // Sensor list
    protected List<Sensor> sensors = new ArrayList<Sensor>();

    public BaseSensorListener(SensorManager manager, boolean highAccuracy) {

        this.sensorManager = manager;
        this.fastDelay = highAccuracy;

        rotationMatrix = new Matrix4();
        orientation = new Quaternion();
    }

    /**
     * Fills angles with azimuth, pitch and roll in radians from the current matrix; the array
     * needs at least three elements.
     */
    public void getOrientation(float[] angles) {

        synchronized (lock) {

            SensorManager.getOrientation(rotationMatrix.matrix, angles);
        }
    }

    public void copyOrientation(Quaternion dest) {

        synchronized (lock) {

            dest.setFrom(orientation);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void start() {

        for (Sensor sensor : sensors) {

            sensorManager.registerListener(this, sensor, !fastDelay ? SensorManager.SENSOR_DELAY_GAME
                                                                    : SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop() {

        for (Sensor sensor : sensors) {

            sensorManager.unregisterListener(this, sensor);
        }
    }
}
