package orientation;

/** Receives the device's orientation in degrees: azimuth 0 to 360 from magnetic north, pitch and roll. */
public interface OrientationListener {
	/**
	 * The values are boxed; SensorReader always passes all three.
	 */
	void onOrientationChanged (Double azimuth, Double pitch, Double roll);
}
