/*
 * Shows metro stations as markers over a live camera preview, placing each marker horizontally by
 * its compass bearing relative to where the device points and vertically by its distance.
 * startTracking runs initViews only when setupDone is false. initViews finds the views, creates
 * the sensor reader and loads one marker per coordinate pair from the app's metro JSON.
 * startTracking then starts orientation sensing and asks for permissions; once location and camera
 * are granted, it subscribes to GPS fixes and attaches the camera preview. Location fixes go
 * through onLocationChanged to updateDistances, which recomputes each marker's bearing and
 * distance, sorts the markers and calls updateMarkers; orientation readings adjust azimuth and
 * call updateMarkers directly. stopTracking releases sensors, location updates and the preview,
 * and onStop clears setupDone so the next start runs initViews again.
 */
package com.dordafen.metro;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dordafen.metro.shanghai.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import orientation.OrientationListener;
import sensor.SensorReader;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so that SensorReader, which is built with this fragment,
 * delivers orientation and LocationManager delivers GPS fixes to the same object.
 */
public class ArStationsFragment extends Fragment implements OrientationListener, LocationListener {

    static String TAG = "app";
    TextView notInRangeText;

    DisplayMetrics displayMetrics;

    /**
     * Toggled by a long press on the radar; while true, updateDistances overwrites the current
     * location with the debug coordinates and the unsupported-sensor check no longer stops the
     * update.
     */
    boolean debugMode = false;
    /**
     * Guards initViews: startTracking runs the setup only while this is false.
     */
    boolean setupDone = false;

    FrameLayout radarFrame;
    FrameLayout markersLayout;
    FrameLayout overlayLayout;
    LinearLayout displayLayout;
    Context context;

    protected LocationManager locationManager;
    SensorReader sensorReader;

    CameraPreview cameraPreview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_main_ar, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Holds lastLocation, which the location handler writes and the orientation and layout code
     * read.
     */
    public MyApplication app;

    /**
     * Heading in degrees, shifted by the magnetic declination whenever a location is known.
     */
    public Double azimuth = 0.0;
    /**
     * True while a permission dialog has been requested and the 30 second cooldown has not passed,
     * so repeated starts do not stack requests.
     */
    boolean permissionRequestPending = false;
    SeekBar distanceSeekBar;
    TextView kmText;
    /**
     * Raw list of StationMarkerView; null until loadStations runs, then kept sorted nearest first
     * by updateDistances.
     */
    public ArrayList stationMarkers = null;
    /**
     * Horizontal camera field of view in degrees, read from the camera only while it is still 0.
     */
    public float viewAngle = 0;

    /**
     * Starts location updates and the camera preview when both permissions are held; otherwise
     * asks for the missing ones.
     */
    private void requestPermissions() {
        boolean locationPermisionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean cameraPermisionGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (locationPermisionGranted && cameraPermisionGranted) {
            try {
                // Asks for a GPS fix at most every 10 seconds or 10 metres; a failure here is
                // printed and the rest still runs.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // The passive provider's last fix can be null, in which case updateDistances shows the
            // not-in-range text and returns.
            app.lastLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            onLocationChanged(app.lastLocation);
            try {
                // The preview is created once per tracking session; stopTracking sets it back to
                // null so the next start makes a new one.
                if (cameraPreview == null) {
                    cameraPreview = new CameraPreview(getActivity().getBaseContext());
                    radarFrame.addView(cameraPreview);
                    // The preview is added last, so the overlay and markers are raised above it
                    // again.
                    radarFrame.bringChildToFront(overlayLayout);
                    radarFrame.bringChildToFront(markersLayout);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            HashSet<String> permissionArray = new HashSet<String>();
            // Request code 1 means only location is missing, 2 only camera, 3 both; the final
            // check restores 3 because the camera branch would otherwise leave 2.
            int requestCode = 3;
            if (!locationPermisionGranted) {
                requestCode =1;
                permissionArray.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!cameraPermisionGranted) {
                requestCode = 2;
                permissionArray.add(Manifest.permission.CAMERA);
            }
            if (!locationPermisionGranted && !cameraPermisionGranted) {
                requestCode = 3;
            }
            Log.d(TAG, "enablePermissions: " + permissionArray.toArray(new String[permissionArray.size()]));
            if (!permissionRequestPending) {
                ActivityCompat.requestPermissions(getActivity(), permissionArray.toArray(new String[permissionArray.size()]), requestCode);
                permissionRequestPending = true;
                // allow asking again after 30 seconds
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        permissionRequestPending = false;
                    }
                }, 30000);
            }
        }
    }


    /**
     * Positions every in-range marker on screen from the latest azimuth and distances; it needs a
     * location, a camera and loaded markers, and otherwise does nothing.
     */
    public void updateMarkers() {
        if (app.lastLocation == null || cameraPreview == null || cameraPreview.camera == null) {
            return;
        }

        if (!sensorReader.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugMode) {
                return;
            }
        }

        if (stationMarkers == null) {
            return;
        }

        long now = System.currentTimeMillis();
        // Skips calls less than 16 ms apart, so fast sensor events are thinned to about one layout
        // per frame.
        if (now - lastUpdateTime < 16) {
            return;
        }
        lastUpdateTime = now;

        if (viewAngle == 0) {
            viewAngle = cameraPreview.camera.getParameters().getHorizontalViewAngle();
        }
        // Pixels per degree of view, e.g. a 1080 px wide screen with a 60 degree view angle gives
        // 18 px per degree.
        float pxInDegree = screenWidth / viewAngle;
        // Vertical room for marker tops, so a marker at the far edge of the range still fits on
        // screen.
        float balancedHeight = displayLayout.getHeight() - markerHeight;

        if (sectorCounts == null) {
            sectorCounts = new int[(int) screenWidth];
        }

        if (sectorRanks == null) {
            sectorRanks = new int[(int) screenWidth];
        }

        // Both sector arrays are sized to the screen width once and reset on every update.
        Arrays.fill(sectorCounts, 0);
        Arrays.fill(sectorRanks, 1);

        for (StationMarkerView pv : (ArrayList<StationMarkerView>) stationMarkers) {
            // The seek bar counts in steps of 100 m, so progress 15 hides every station farther
            // than 1500 m.
            if (pv.distance > (distanceSeekBar.getProgress() * 100)) {
                pv.setVisibility(View.GONE);
                continue;
            }
            pv.setVisibility(View.VISIBLE);

            int xc = pv.markerView.getWidth() / 2;

            // angle between the station and the view direction, in -180..180
            float bearing = (float) (pv.bearing - azimuth);
            if (bearing < 0) {
                bearing = bearing + 360;
            }
            if (bearing > 180) {
                bearing = bearing - 360;
            }

            // E.g. a station bearing 10 with azimuth 350 gives -340, normalized to 20, so on a
            // 1080 px screen at 18 px per degree x is 540 + 360 = 900.
            int x = (int) ((screenWidth / 2) + bearing * pxInDegree);
            // Nearer stations sit lower: with balancedHeight 1000 and a 1500 m range, a station
            // 750 m away gets y = 1000 - 500 = 500, and one at 0 m sits at the bottom.
            float y = balancedHeight - (pv.distance * balancedHeight / (distanceSeekBar.getProgress() * 100));

            // Subtracting half the marker width centres the marker on x.
            pv.layoutParams.setMargins(x - xc, (int) y, 0, 0);
            pv.setLayoutParams(pv.layoutParams);
        }


        radarView.invalidate();
    }

    /**
     * Time of the last layout pass, used by the 16 ms throttle in updateMarkers.
     */
    long lastUpdateTime = 0;

    @Override
    public void onOrientationChanged(Double azimuth, Double pitch, Double roll) {
        this.azimuth = azimuth;
        if (app.lastLocation != null) {
            // correct magnetic north to true north
            GeomagneticField field = new GeomagneticField(
                    (float) app.lastLocation.getLatitude(),
                    (float) app.lastLocation.getLongitude(),
                    (float) app.lastLocation.getAltitude(),
                    System.currentTimeMillis()
            );
            this.azimuth += field.getDeclination();
            // The remainder keeps the heading's size below 360 while keeping its sign;
            // updateMarkers then folds the difference into the -180..180 range.
            this.azimuth = this.azimuth % 360;
        }
        updateMarkers();
    }

    /**
     * Display size in pixels, taken once in initViews; updateMarkers uses the width to map degrees
     * to pixels.
     */
    float screenWidth;
    float screenHeight;
    int[] sectorCounts = null;
    int[] sectorRanks = null;

    /**
     * Any change of range updates the label, which shows progress × 100 metres, and reruns
     * updateDistances, which ends by relaying out the markers.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            int value = distanceSeekBar.getProgress();
            kmText.setText(app.formatDistance(value * 100));
            updateDistances();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Marker size in pixels, converted from 300 × 65 dp in initViews and used for each marker's
     * layout params.
     */
    int markerWidth;
    int markerHeight;
    RadarView radarView;

    /**
     * Recomputes bearing and distance from the current location to every marker, sorts the markers
     * and triggers a relayout.
     */
    public void updateDistances() {
        if (!sensorReader.isSupported()) {
            notInRangeText.setText(R.string.ar_not_supported);
            notInRangeText.setVisibility(View.VISIBLE);
            if (!debugMode) {
                return;
            }
        }

        Location loc = app.lastLocation;
        if (loc == null) {
            notInRangeText.setVisibility(View.VISIBLE);
            return;
        }

        if (debugMode) {
            // This changes the Location object held in app.lastLocation itself, so the debug
            // coordinates stay until the next fix replaces it.
            loc.setLatitude(MyApplication.debugLatitude);
            loc.setLongitude(MyApplication.debugLongitude);
        }

        if (stationMarkers == null) {
            return;
        }

        // Start value for the nearest distance; with no markers it stays at 999999 and the
        // not-in-range text is shown.
        float minDistance = 999999;
        for (StationMarkerView pv : (ArrayList<StationMarkerView>) stationMarkers) {
            float bearing = loc.bearingTo(pv.location);
            pv.bearing = bearing;
            // bearingTo returns -180..180, and adding 360 to negative values gives the 0..360 form
            // that updateMarkers subtracts the azimuth from.
            if (pv.bearing < 0) {
                pv.bearing += 360;
            }
            float distance = loc.distanceTo(pv.location);
            pv.distance = distance;
            if (minDistance > distance) {
                minDistance = distance;
            }

            pv.setKm(app.formatDistance(distance));
        }

        // The overlay text is hidden only when some station lies within 11000 m.
        notInRangeText.setVisibility(minDistance < (10 * 1000 + 1000) ? View.GONE : View.VISIBLE);

        // Sorts nearest first, so the loop below can stack the markers by distance.
        Collections.sort(stationMarkers, new Comparator() {
            public int compareDistance(StationMarkerView ap1, StationMarkerView ap2) {
                float d1 = ap1.distance;
                float d2 = ap2.distance;
                if (d1 > d2)
                    return 1;
                else if (d1 < d2)
                    return -1;
                else
                    return (0);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDistance((StationMarkerView) o1, (StationMarkerView) o2);
            }
        });

        // Walking from the farthest marker to the nearest and raising each in turn leaves the
        // nearest marker on top.
        for (int i = stationMarkers.size() - 1; i >= 0; i--) {
            markersLayout.bringChildToFront((View) stationMarkers.get(i));
        }

        updateMarkers();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the unregister call in onStop, so events reach
        // onMessageEvent only while the fragment is started.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Forces the next startTracking to run initViews again; the markers are kept because
        // loadStations returns early once the list exists.
        setupDone = false;
    }

    /**
     * Builds the markers once; later calls return at once because the list is already set.
     */
    public void loadStations() {
        if (stationMarkers != null) return;
        stationMarkers = new ArrayList();
        try {
            Iterator<String> stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").keys();
            View.OnClickListener onStationClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap switches to the scheme, opens the station whose id is stored in the
                    // view's tag, and then stops AR tracking.
                    EventBus.getDefault().post(new ActionEvent("showScheme"));
                    EventBus.getDefault().post(new ActionEvent("open." + v.getTag()));
                    stopTracking();
                }
            };
            HashSet<String> added = new HashSet<>();
            while (stations.hasNext()) {
                String s = stations.next();
                JSONObject jO = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").getJSONObject(s);
                // Stations with an empty name get no marker.
                if (jO.getString("station_name").length() > 0) {
                    double lat = jO.getDouble("lat");
                    double lon = jO.getDouble("lon");

                    // The first named station seeds the debug location when none is set, even if
                    // its coordinates are zero.
                    if (MyApplication.debugLatitude == 0 && MyApplication.debugLongitude == 0) {
                        MyApplication.debugLatitude = lat;
                        MyApplication.debugLongitude = lon;
                    }

                    if (lat == 0 || lon == 0) continue;
                    // The key uses the coordinate text from the JSON, so stations at the same
                    // point share one marker.
                    String coordinatesNum = jO.getString("lat") + "," + jO.getString("lon");
                    // one marker per coordinate pair
                    if (added.contains(coordinatesNum)) {
                        continue;
                    }
                    added.add(coordinatesNum);
                    StationMarkerView pv = new StationMarkerView(getContext());
                    // Alpha 0x80 makes the marker background half-transparent white.
                    pv.setBg(0x80ffffff);
                    pv.markerView.setTag(jO.getString("station_id"));
                    pv.location = new Location("");
                    pv.location.setLatitude(lat);
                    pv.location.setLongitude(lon);
                    pv.setTitle(app.getLocalizedString(jO, "station_name"));
                    if (app.isLocalLanguage() || jO.getString("station_name_en").length() == 0) {
                        pv.setSubtitle(null);
                    } else {
                        // "/|" is replaced before the remaining "|" characters, so "A/|B" becomes
                        // "A/B" and not "A/ B".
                        pv.setSubtitle(jO.getString("station_name_en").replace("/|", "/").replace("|", " "));
                    }
                    // Hidden until updateMarkers finds the station inside the chosen range.
                    pv.setVisibility(View.GONE);
                    pv.updateLabels();
                    pv.subtitleView.setVisibility(View.GONE);
                    // The params are kept on the marker so that updateMarkers can change their
                    // margins in place.
                    pv.layoutParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);
                    pv.markerView.setClickable(true);
                    pv.markerView.setOnClickListener(onStationClick);
                    pv.setLayoutParams(pv.layoutParams);
                    stationMarkers.add(pv);
                    markersLayout.addView(pv);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds views, services and sensors; it needs the fragment's view to exist, since it reads it
     * through getView.
     */
    public void initViews() {
        // The flag is set first, so that startTracking never runs the setup twice. onStop clears it
        // again.
        setupDone = true;
        View view = this.getView();
        app = (MyApplication) getContext().getApplicationContext();
        context = getContext();

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        sensorReader = new SensorReader(getContext().getApplicationContext(), this);
        sensorReader.configure(0.5d, 10.0d, 10.0d);

        // Converts dp to pixels with the screen density; loadStations reads these sizes, so they
        // must be set before it runs.
        markerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
        markerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());

        notInRangeText = (TextView) view.findViewById(R.id.notInRange);
        radarFrame = (FrameLayout) view.findViewById(R.id.frame);

        overlayLayout = (FrameLayout) view.findViewById(R.id.overlay);
        radarView = (RadarView) view.findViewById(R.id.radar);
        radarView.listener = this;
        radarView.setClickable(true);
        // holding the radar for more than 3 seconds toggles the debug location
        radarView.setOnTouchListener(new View.OnTouchListener() {
            long touchDownTime = 0;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the radar's own click handling still run.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    touchDownTime = System.currentTimeMillis();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Only a press held longer than 3000 ms toggles debug mode; shorter taps fall
                    // through to normal clicks.
                    if (System.currentTimeMillis() - touchDownTime > 3000) {
                        Log.d(TAG, "onTouch: longpress");
                        debugMode = !debugMode;
                        updateDistances();
                        Toast.makeText(getActivity(), "Debug location", Toast.LENGTH_SHORT).show();
                    }
                }
                return false;
            }
        });

        displayLayout = (LinearLayout) view.findViewById(R.id.display);
        markersLayout = (FrameLayout) view.findViewById(R.id.markers);

        distanceSeekBar = (SeekBar) view.findViewById(R.id.distanceChange);
        kmText = (TextView) view.findViewById(R.id.km);
        distanceSeekBar.setOnSeekBarChangeListener(onSeekBarChange);

        displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The full display width is used, so marker x positions assume the fragment spans the
        // screen.
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // Runs after markersLayout and the marker sizes are set, because each marker is added to
        // that layout with those sizes.
        loadStations();
        radarFrame.bringChildToFront(overlayLayout);
    }

    /**
     * Undoes startTracking; it relies on initViews having created sensorReader and
     * locationManager.
     */
    public void stopTracking() {
        sensorReader.stop();
        locationManager.removeUpdates(this);
        radarFrame.removeView(cameraPreview);
        cameraPreview = null;
    }



    /**
     * Setup runs only when needed; the sensor starts before the permission check, so orientation
     * events may arrive before any location exists.
     */
    public void startTracking() {
        if (!setupDone) {
            initViews();
        }
        sensorReader.start(SensorManager.SENSOR_DELAY_UI);
        requestPermissions();
    }

    /**
     * Tracking follows tab visibility: showing the tab starts it and hiding the tab stops it.
     */
    public void onTabShown() {
        startTracking();
    }

    public void onTabHidden() {
        stopTracking();
    }


    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onLocationChanged(Location location) {
        app.lastLocation = location;
        updateDistances();
    }

    @Override
    public void onStatusChanged(String provider, int status,
                                Bundle extras) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent e) {
        e.action.split("\\.");
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getArguments();
    }

}
