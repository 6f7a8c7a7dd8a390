package com.dordafen.metro;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A station's marker on the AR screen: its name, a subtitle and its distance. The fragment places
 * it by its left margin, so the label box sits at the marker's left edge.
 */
public class StationMarkerView extends FrameLayout {
	public final LinearLayout markerView;
	public final TextView titleView;
	public final TextView subtitleView;
	public final TextView kmView;
	public Location location;
	public FrameLayout.LayoutParams layoutParams;
	public float bearing;
	public float distance;
	private String title;
	private String subtitle;

	public StationMarkerView (Context context) {
		super(context);
		markerView = new LinearLayout(context);
		markerView.setOrientation(LinearLayout.VERTICAL);
		// The padding is in pixels, not dp.
		markerView.setPadding(12, 6, 12, 6);
		titleView = addLabel(16);
		subtitleView = addLabel(12);
		kmView = addLabel(12);
		// The box wraps its labels, so its width is the one the fragment centres the marker by.
		addView(markerView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	private TextView addLabel (float size) {
		TextView label = new TextView(getContext());
		label.setTextSize(size);
		label.setTextColor(Color.BLACK);
		markerView.addView(label);
		return label;
	}

	public void setBg (int color) {
		markerView.setBackgroundColor(color);
	}

	/**
	 * The setters only store the text; nothing shows until updateLabels.
	 */
	public void setTitle (String title) {
		this.title = title;
	}

	public void setSubtitle (String subtitle) {
		this.subtitle = subtitle;
	}

	/** Shows the title and subtitle last set. */
	public void updateLabels () {
		titleView.setText(title);
		subtitleView.setText(subtitle);
	}

	/**
	 * Unlike the title and subtitle, the distance shows at once.
	 */
	public void setKm (String km) {
		kmView.setText(km);
	}
}
