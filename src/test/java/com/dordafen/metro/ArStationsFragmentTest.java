/*
 * Robolectric tests of the AR stations tab. Each test prepares a shadow device: permissions, a
 * last known fix, a camera view angle and optionally a compass. It then starts the app, switches
 * to the AR tab and feeds sensor events. The tests check where markers are placed and which are
 * visible, the permission prompts, the tap through to the scheme, the hold gesture on the radar
 * and the message shown without a compass. Shared helpers find a marker by its station tag and
 * measure its horizontal centre.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.shanghai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class ArStationsFragmentTest extends AppTestBase {
	/**
	 * The user's position in most tests. The debug-location test expects the first station in the
	 * data to sit exactly here.
	 */
	static final double SQUARE_LATITUDE = 31.2333;
	static final double SQUARE_LONGITUDE = 121.4751;

	/**
	 * JUnit builds a new instance for each test, so these handles are fetched fresh every time.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	/** Both permissions, a passive fix, a camera with a 60 degree view and, if asked, a compass. */
	private void prepareDevice (double latitude, double longitude, boolean compass) {
		// Both permissions are granted up front so the tab does not prompt. The permission test
		// covers the prompts.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		Location fix = new Location(LocationManager.PASSIVE_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		// Only the passive provider gets a last known fix. GPS is where the first test later
		// expects the fragment to be listening.
		shadowOf(locations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix);
		// The camera is released at once so the tab can open it itself. The 60 degree angle sets
		// the pixels per degree checked later as screenWidth / 60.
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("horizontal-view-angle", "60");
		camera.setParameters(parameters);
		camera.release();
		// Without these two sensors the compass is unsupported, and the tab shows the
		// ar_not_supported text, as the last test checks.
		if (compass) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		}
	}

	/** Shows the AR tab, leaving it first through the scheme tab if it is on screen. */
	static ArStationsFragment showArTab (MainIntroActivity activity) {
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		// Selecting another tab first turns the next selection into a real change, so the AR tab
		// is shown again even if it was already selected. This is how the permission test
		// re-triggers its prompt.
		navigation.setSelectedItemId(R.id.navigation_home);
		navigation.setSelectedItemId(R.id.navigation_notifications);
		idle();
		// The pager's fragments are tagged "android:switcher:" plus the pager id and the position;
		// position 3 is the AR tab.
		return (ArStationsFragment) tabBar(activity).getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
	}

	/** An upright phone whose camera faces the magnetic heading given in degrees. */
	private void face (double heading) throws InterruptedException {
		Thread.sleep(20); // markers are laid out at most every 16 ms
		double radians = Math.toRadians(heading);
		// Gravity along +Y means an upright phone in portrait.
		send(Sensor.TYPE_ACCELEROMETER, 0, 9.81f, 0);
		// The field's -35 on Y is its downward part. Its 30-unit horizontal part points along -Z
		// at heading 0, which is the way the camera looks; at 90 it points along -X, so the camera
		// faces magnetic east.
		send(Sensor.TYPE_MAGNETIC_FIELD, (float) (-30 * Math.sin(radians)), -35, (float) (-30 * Math.cos(radians)));
		idle();
	}

	/**
	 * SensorReader never reads the timestamp, so a constant one serves.
	 */
	private void send (int type, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(type)).setValues(values).setTimestamp(1).build());
	}

	static StationMarkerView marker (ArStationsFragment fragment, String stationId) {
		for (Object marker : fragment.stationMarkers) {
			// The label box is tagged with the station id as a string.
			if (stationId.equals(((StationMarkerView) marker).markerView.getTag())) return (StationMarkerView) marker;
		}
		throw new AssertionError("no marker for " + stationId);
	}

	static int centerX (StationMarkerView marker) {
		// Markers are placed by left margin, so the centre is that margin plus half the label
		// box's width.
		return marker.layoutParams.leftMargin + marker.markerView.getWidth() / 2;
	}

	@Test
	public void shownTabPlacesTheStationsInRange () throws Exception {
		prepareDevice(SQUARE_LATITUDE, SQUARE_LONGITUDE, true);
		ArStationsFragment fragment = showArTab(startApp());
		// The shown tab must have the compass registered and the fragment itself as the only GPS
		// listener.
		assertTrue(shadowOf(sensors).hasListener(fragment.sensorReader));
		assertEquals(Arrays.asList(fragment), shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
		int previewIndex = fragment.radarFrame.indexOfChild(fragment.cameraPreview);
		// Later children draw on top, so the preview has to come before the overlay.
		assertTrue(previewIndex >= 0 && previewIndex < fragment.radarFrame.indexOfChild(fragment.overlayLayout));

		face(0);
		// At magnetic heading 0 the fragment's azimuth equals the local declination, so the
		// fragment reports true bearings.
		float declination = new GeomagneticField((float) SQUARE_LATITUDE, (float) SQUARE_LONGITUDE, 0, System.currentTimeMillis()).getDeclination();
		assertEquals(declination, fragment.azimuth, 0.5);
		// one marker per coordinate: People's Square and East Nanjing Road each serve two lines
		assertEquals(6, fragment.stationMarkers.size());
		StationMarkerView square = marker(fragment, "113");
		StationMarkerView nanjing = marker(fragment, "216");
		StationMarkerView lujiazui = marker(fragment, "217");
		StationMarkerView xujiahui = marker(fragment, "117");
		assertEquals("East Nanjing Road", nanjing.titleView.getText().toString());
		// For example, 1000 m / 1000 formatted with one decimal gives "1.0 km".
		assertEquals("1.0 km", nanjing.kmView.getText().toString());
		assertEquals(View.VISIBLE, lujiazui.getVisibility()); // 2.5 km
		assertEquals(View.GONE, xujiahui.getVisibility()); // 5.6 km, beyond the slider's 3 km
		assertEquals(View.GONE, fragment.notInRangeText.getVisibility());

		// Subtracting the declination turns the true bearing back into a magnetic heading, so the
		// camera points straight at East Nanjing Road.
		face(nanjing.bearing - declination);
		assertEquals(fragment.screenWidth / 2, centerX(nanjing), 2);
		// The offset grows by screenWidth / 60 pixels per degree of bearing difference. With a
		// 1080 px screen, stations 10 degrees apart sit 180 px apart; 2 px of rounding is allowed.
		assertEquals((lujiazui.bearing - nanjing.bearing) * fragment.screenWidth / 60, centerX(lujiazui) - centerX(nanjing), 2);
		// The station at the user's own position sits at the very bottom. Farther stations sit
		// higher, so the 1 km marker is lower than the 2.5 km one.
		assertEquals(fragment.displayLayout.getHeight() - fragment.markerHeight, square.layoutParams.topMargin);
		assertTrue(nanjing.layoutParams.topMargin > lujiazui.layoutParams.topMargin);

		// Waits out the layout throttle so the slider change is laid out at once.
		Thread.sleep(20);
		// The slider counts in 100 m steps: 60 gives 6000 m, shown as "6.0 km", which brings the
		// 5.6 km station into range. The default 3 km corresponds to 30.
		fragment.distanceSeekBar.setProgress(60);
		assertEquals("6.0 km", fragment.kmText.getText().toString());
		assertEquals(View.VISIBLE, xujiahui.getVisibility());
	}

	@Test
	public void theCompassPassesOnTurnsOfHalfADegreeOrMore () throws Exception {
		prepareDevice(SQUARE_LATITUDE, SQUARE_LONGITUDE, true);
		ArStationsFragment fragment = showArTab(startApp());
		// Once one reading is passed on, later readings are compared with it.
		face(90);
		double east = fragment.azimuth;
		// 0.3 degrees is below the half-degree step, so the azimuth stays exactly where it was.
		face(90.3);
		assertEquals(east, fragment.azimuth, 0);
		// 1 degree from the last reading passed on clears the step, so the azimuth moves by that
		// degree.
		face(91);
		assertEquals(east + 1, fragment.azimuth, 0.01);
	}

	@Test
	public void missingPermissionsAreAskedForOncePer30Seconds () {
		MainIntroActivity activity = startApp();
		ShadowActivity shadowActivity = shadowOf(activity);
		showArTab(activity);
		ShadowActivity.PermissionsRequest first = shadowActivity.getLastRequestedPermission();
		// Request codes as seen here: 3 asks for both permissions, 1 for location alone and 2 for
		// the camera alone.
		assertEquals(3, first.requestCode);
		assertEquals(2, first.requestedPermissions.length);

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		showArTab(activity);
		// Within 30 seconds, showing the tab again asks nothing, so the last request is still the
		// same object.
		assertSame(first, shadowActivity.getLastRequestedPermission());
		// The 30 seconds pass on the main looper's clock, with no real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		showArTab(activity);
		assertEquals(1, shadowActivity.getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowActivity.getLastRequestedPermission().requestedPermissions[0]);

		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		showArTab(activity);
		assertEquals(2, shadowActivity.getLastRequestedPermission().requestCode);
	}

	@Test
	public void tappingAMarkerOpensItsStationOnTheScheme () {
		prepareDevice(SQUARE_LATITUDE, SQUARE_LONGITUDE, true);
		MainIntroActivity activity = startApp();
		ArStationsFragment fragment = showArTab(activity);
		// Created before the click, the recorder collects the bus actions that follow, in order.
		TabBarFragmentTest.Recorder recorder = new TabBarFragmentTest.Recorder();
		marker(fragment, "216").markerView.performClick();
		// The tap switches the pager to the scheme at position 0, then posts "showScheme" followed
		// by "open.<id>". Leaving the tab drops the preview and stops both sensor and location
		// updates.
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("showScheme", "open.216"), recorder.actions);
		assertNull(fragment.cameraPreview);
		assertFalse(shadowOf(sensors).hasListener(fragment.sensorReader));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void holdingTheRadarTogglesTheDebugLocation () throws Exception {
		prepareDevice(31.0, 121.2, true); // 20 km from the nearest station
		ArStationsFragment fragment = showArTab(startApp());
		assertEquals(View.VISIBLE, fragment.notInRangeText.getVisibility());
		// Both events carry time 0, so the hold's length comes from the real 3.1 second sleep
		// between them.
		fragment.radarView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Thread.sleep(3100);
		fragment.radarView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("Debug location", ShadowToast.getTextOfLatestToast());
		// the first station in the data: People's Square
		assertEquals(SQUARE_LATITUDE, ((MyApplication) app).lastLocation.getLatitude(), 1e-9);
		assertEquals(SQUARE_LONGITUDE, ((MyApplication) app).lastLocation.getLongitude(), 1e-9);
		// At the debug location a station is in range, so the out-of-range message is hidden.
		assertEquals(View.GONE, fragment.notInRangeText.getVisibility());
	}

	@Test
	public void withoutACompassTheTabSaysArIsNotSupported () {
		prepareDevice(SQUARE_LATITUDE, SQUARE_LONGITUDE, false);
		ArStationsFragment fragment = showArTab(startApp());
		// The same text view that reports no station in range carries the unsupported message.
		assertEquals(View.VISIBLE, fragment.notInRangeText.getVisibility());
		assertEquals(app.getString(R.string.ar_not_supported), fragment.notInRangeText.getText().toString());
	}
}
