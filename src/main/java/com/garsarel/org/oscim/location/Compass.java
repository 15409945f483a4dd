package com.garsarel.org.oscim.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.ImageView;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.LocationCallback;

/**
 * Follows the device's heading from the rotation vector sensor. The compass image always turns
 * with it; in C2D mode the map turns too, so that the heading points up.
 */
public class Compass extends Layer implements SensorEventListener, LocationCallback {

    public enum Mode {
        OFF, C2D
    }

    private final ImageView mImageView;
    private final float[] mRotationMatrix = new float[9];
    private final float[] mOrientation = new float[3];
    private Mode mMode = Mode.OFF;
    private float mAngle;

    public Compass(Context context, Map map, ImageView imageView) {
        super(map);
        mImageView = imageView;
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Applies the last heading at once.
     */
    public void refresh() {
        if (mImageView != null) {
            mImageView.setRotation(-mAngle);
        }
        if (mMode == Mode.C2D) {
            mMap.viewport().setRotation(-mAngle);
            mMap.updateMap(true);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        SensorManager.getRotationMatrixFromVector(mRotationMatrix, event.values);
        SensorManager.getOrientation(mRotationMatrix, mOrientation);
        mAngle = (float) Math.toDegrees(mOrientation[0]);
        refresh();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean hasRotation() {
        return true;
    }

    /**
     * The last heading, degrees clockwise from north.
     */
    @Override
    public float getRotation() {
        return mAngle;
    }
}
