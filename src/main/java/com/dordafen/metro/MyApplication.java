package com.dordafen.metro;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.appcompat.app.AppCompatDelegate;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the bundled metro data and the preferences at start, applies the saved theme and registers
 * the bundled images with Picasso.
 */
public class MyApplication extends Application {
	/** The city's own language: station_name is written in it, other languages add a suffix. */
	static final String LOCAL_LANGUAGE = "zh";
	/** Night modes for the theme values "0" (system default), "1" (light) and "2" (dark). */
	static final int[] THEME_MODES = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
			AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};

	public static JSONObject metroData;
	public static JSONObject favoriteRoutes;
	public static SharedPreferences preferences;
	public static SharedPreferences.Editor editor;
	public static double debugLatitude;
	public static double debugLongitude;

	public Location lastLocation;
	public boolean state;

	@Override
	public void onCreate () {
		super.onCreate();
		preferences = getSharedPreferences("metro", MODE_PRIVATE);
		editor = preferences.edit();
		// The theme is applied before any activity exists, so the first one already starts in it.
		applyTheme(preferences.getString("theme", "0"));
		try {
			// The \A delimiter makes next() return the whole file as one token.
			metroData = new JSONObject(new Scanner(getAssets().open("metro.json"), "UTF-8").useDelimiter("\\A").next());
			// Favourites are saved as one JSON string; when none are saved, this reads an empty
			// object.
			favoriteRoutes = new JSONObject(preferences.getString("favoriteRoutes", "{}"));
		}
		catch (IOException | JSONException e) {
			// The app cannot run without these, so start fails here rather than later.
			throw new IllegalStateException("Bundled metro data or saved favourites unreadable", e);
		}

		AssetImageHandler images = new AssetImageHandler();
		images.context = this;
		// setSingletonInstance throws if a Picasso singleton already exists, so this must run
		// before any Picasso.with call.
		Picasso.setSingletonInstance(new Picasso.Builder(this).addRequestHandler(images).build());
	}

	public void applyTheme (String theme) {
		// The theme must be "0", "1" or "2"; any other value throws.
		AppCompatDelegate.setDefaultNightMode(THEME_MODES[Integer.parseInt(theme)]);
	}

	public void setState (boolean state) {
		this.state = state;
	}

	public String formatDistance (float meters) {
		// Worked: 1234 meters gives "1.2 km". The default locale decides the decimal sign.
		return String.format("%.1f km", meters / 1000);
	}

	public boolean isLocalLanguage () {
		return LOCAL_LANGUAGE.equals(Locale.getDefault().getLanguage());
	}

	/** The value of key in the user's language (key_en, key_fr, ...), else the local one. */
	public String getLocalizedString (JSONObject json, String key) {
		// Worked: for key "station_name" in English this reads "station_name_en". A missing or
		// empty translation falls back to the local value.
		String translated = json.optString(key + "_" + Locale.getDefault().getLanguage());
		return isLocalLanguage() || translated.isEmpty() ? json.optString(key) : translated;
	}
}
