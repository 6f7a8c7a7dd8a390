package com.dordafen.metro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** A route's diagram: a line from the start station to the end one, each half in its line's colour. */
public class DiagramView extends View {
	/** Set by the favourites list, which shows only the two ends of each route. */
	public boolean favoriteMode;
	int fromColor = Color.GRAY;
	int toColor = Color.GRAY;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DiagramView (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData (RouteItem item) {
		fromColor = lineColor(item.fromStation);
		toColor = lineColor(item.toStation);
		invalidate();
	}

	/**
	 * Colours are stored without the '#'. A station, line or colour missing from the data falls
	 * back to gray.
	 */
	private static int lineColor (JSONObject station) {
		try {
			return Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines")
					.getJSONObject(station.getString("line_id")).getString("line_color"));
		}
		catch (JSONException e) {
			return Color.GRAY;
		}
	}

	@Override
	protected void onDraw (Canvas canvas) {
		// Worked: a height of 40 gives radius 10, the stroke width too. The end circles sit 10 px
		// in, so they fit inside the view.
		float radius = getHeight() / 4f;
		float y = getHeight() / 2f;
		float middle = getWidth() / 2f;
		paint.setStrokeWidth(radius);
		paint.setColor(fromColor);
		canvas.drawLine(radius, y, middle, y, paint);
		canvas.drawCircle(radius, y, radius, paint);
		// Each colour covers half the width, split at the middle.
		paint.setColor(toColor);
		canvas.drawLine(middle, y, getWidth() - radius, y, paint);
		canvas.drawCircle(getWidth() - radius, y, radius, paint);
	}
}
