package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import orientation.OrientationListener;

/**
 * A compass for the camera: turns accelerometer and magnetic-field readings into the azimuth,
 * pitch and roll, in degrees, of the direction that the back camera of an upright phone faces.
 */
public class SensorReader implements SensorEventListener {
	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final Sensor magnetometer;
	private final OrientationListener listener;
	/**
	 * The latest reading of each sensor is kept, so each new event is combined with the other
	 * sensor's last value.
	 */
	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];
	/**
	 * Nothing is computed until both sensors have reported once.
	 */
	private boolean hasGravity;
	private boolean hasGeomagnetic;
	/**
	 * The steps default to zero, which passes every reading on.
	 */
	private final double[] steps = new double[3];
	/**
	 * This is null until a reading passes, and again after stop, so the first reading after start
	 * always reaches the listener.
	 */
	private double[] lastAngles;

	public SensorReader (Context context, OrientationListener listener) {
		this.listener = listener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	/**
	 * The smallest changes, in degrees, of the azimuth, the pitch and the roll that reach the
	 * listener: a reading is passed on when any of the three moved at least its step since the
	 * last one passed on, so sensor noise does not relayout the screen.
	 */
	public void configure (double azimuthStep, double pitchStep, double rollStep) {
		steps[0] = azimuthStep;
		steps[1] = pitchStep;
		steps[2] = rollStep;
	}

	public boolean isSupported () {
		return accelerometer != null && magnetometer != null;
	}

	public void start (int rate) {
		// Without both sensors, nothing is registered and the listener is never called.
		if (!isSupported()) return;
		sensorManager.registerListener(this, accelerometer, rate);
		sensorManager.registerListener(this, magnetometer, rate);
	}

	public void stop () {
		sensorManager.unregisterListener(this);
		lastAngles = null;
	}

	@Override
	public void onSensorChanged (SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			System.arraycopy(event.values, 0, gravity, 0, 3);
			hasGravity = true;
		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			System.arraycopy(event.values, 0, geomagnetic, 0, 3);
			hasGeomagnetic = true;
		}
		float[] rotation = new float[9];
		// getRotationMatrix returns false, for example in free fall; such a reading is dropped.
		if (!hasGravity || !hasGeomagnetic || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) return;
		// The camera looks along the phone's -Z axis: remap so that the azimuth is its heading.
		float[] remapped = new float[9];
		SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
		float[] orientation = SensorManager.getOrientation(remapped, new float[3]);
		double[] angles = new double[3];
		for (int i = 0; i < 3; i++) angles[i] = Math.toDegrees(orientation[i]);
		// getOrientation gives -180 to 180 degrees; this maps the range to 0 to 360, so -90
		// becomes 270.
		angles[0] = (angles[0] + 360) % 360;
		if (lastAngles != null && !movedEnough(angles)) return;
		lastAngles = angles;
		listener.onOrientationChanged(angles[0], angles[1], angles[2]);
	}

	private boolean movedEnough (double[] angles) {
		for (int i = 0; i < 3; i++) {
			double change = Math.abs(angles[i] - lastAngles[i]);
			// Change is measured the short way round: from 359 to 1 is 2 degrees, not 358.
			if (Math.min(change, 360 - change) >= steps[i]) return true;
		}
		return false;
	}

	@Override
	public void onAccuracyChanged (Sensor sensor, int accuracy) {
	}
}
