package com.dordafen.metro;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Placeholder for a tab whose screen is not part of this code: it shows the tab's name and logs
 * the tab bar's shown and hidden callbacks.
 */
public class PlaceholderTabFragment extends Fragment {
	static final String TAG = "tabs";
	private final int nameId;

	/**
	 * Package-private: each subclass supplies the no-argument constructor the framework recreates
	 * fragments with.
	 */
	PlaceholderTabFragment (int nameId) {
		this.nameId = nameId;
	}

	private String tabName () {
		// getString needs the fragment attached to a context.
		return getString(nameId);
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getContext());
		text.setGravity(Gravity.CENTER);
		text.setText(tabName());
		return text;
	}

	public void onTabShown () {
		// The shown and hidden logs let tests and logcat follow which tab the bar reports.
		Log.d(TAG, tabName() + " shown");
	}

	public void onTabHidden () {
		Log.d(TAG, tabName() + " hidden");
	}
}
