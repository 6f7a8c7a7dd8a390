package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * A small radar: the stations whose markers are shown, around the user at its centre, with the
 * direction the camera faces at the top and the slider's distance at the rim.
 */
public class RadarView extends View {
	public ArStationsFragment listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RadarView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw (Canvas canvas) {
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		float radius = Math.min(centerX, centerY);
		// The disc is half-transparent green and fills the smaller of the two half-sizes.
		paint.setColor(0x8000A000);
		canvas.drawCircle(centerX, centerY, radius, paint);
		// Until the fragment sets itself and its markers, only the disc is drawn.
		if (listener == null || listener.stationMarkers == null) return;
		// The slider counts hundreds of meters: progress 30 gives a 3000 m range.
		float range = listener.distanceSeekBar.getProgress() * 100;
		paint.setColor(Color.WHITE);
		for (StationMarkerView marker : (ArrayList<StationMarkerView>) listener.stationMarkers) {
			if (marker.getVisibility() != View.VISIBLE) continue;
			// The bearing is taken relative to the camera's heading: straight ahead is up,
			// clockwise is right.
			double angle = Math.toRadians(marker.bearing - listener.azimuth);
			// Worked: with a 3000 m range, a station 1500 m away sits halfway to the rim.
			float distance = radius * marker.distance / range;
			canvas.drawCircle(centerX + (float) (distance * Math.sin(angle)),
					centerY - (float) (distance * Math.cos(angle)), radius / 12, paint);
		}
	}
}
