/*
 * Lists the user's saved favorite routes and returns the tapped one to the calling screen.
 * onCreateViewHolder rebuilds a private copy of the shared MyApplication.favoriteRoutes object,
 * tags each entry with its map key and sorts the entries by their "n" value, highest first.
 * bindItem parses one entry into a RouteItem and fills the row's station names, line colors,
 * distance, time, price and diagram. A row click puts the route key into a result intent and
 * finishes the activity, so the constructor's context must be a MainFav.
 */
package com.dordafen.metro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dordafen.metro.shanghai.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesAdapter extends RecyclerView.Adapter {
	
	private Context context;
	private MyApplication app;
	/**
	 * Filled in onCreateViewHolder; binding only follows holder creation, so it is set before
	 * bindItem reads it.
	 */
	private JSONArray favorites;

	public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
		public View rootView;
		public TextView fromText;
		public TextView arrowText;
		public TextView toText;
		public TextView distanceText;
		public TextView timeText;
		public TextView priceText;
		public DiagramView diagram;

		public FavoriteViewHolder (View view) {
			super(view);
			rootView = view;
			fromText = rootView.findViewById(R.id.from);
			toText = rootView.findViewById(R.id.to);
			arrowText = rootView.findViewById(R.id.arr);
			diagram = rootView.findViewById(R.id.diagram);
			distanceText = rootView.findViewById(R.id.vDist);
			timeText = rootView.findViewById(R.id.vTime);
			priceText = rootView.findViewById(R.id.vPrice);
		}
	}

	public FavoritesAdapter (Context context) {
		this.context = context;
	}

	/**
	 * Copies the array into a list and sorts it by the integer at key in descending order, with a
	 * missing key counting as 0. For example, entries with n = 3, n = 7 and no n come out as 7, 3,
	 * then the keyless one. A new array is returned.
	 */
	public static JSONArray sortByKey (JSONArray jsonArray, final String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < jsonArray.length(); i++) list.add(jsonArray.getJSONObject(i));
	
		if (list.size() > 0) {
			Collections.sort(list, new Comparator<JSONObject>() {
				@Override
				public int compare (JSONObject left, JSONObject right) {
					try {
						int leftVal = left.has(key) ? left.getInt(key) : 0;
						int rightVal = right.has(key) ? right.getInt(key) : 0;
						// Right minus left gives descending order.
						return rightVal - leftVal;
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
					return 0;
				}
			});
		}
		return new JSONArray(list);
	}
	
////////////////////////////////////////////////////////////////////////////////
// ADAPTER OVERRIDES

	@Override
	public int getItemCount () {
		// The count comes from the shared source object, not the sorted copy, so both must hold
		// the same number of entries.
		return MyApplication.favoriteRoutes.length();
	}
	
	@Override
	public void onBindViewHolder (RecyclerView.ViewHolder viewHolder, int position) {
		bindItem((FavoriteViewHolder)viewHolder, position);
	}
	
	public void bindItem (FavoriteViewHolder viewHolder, int position) {
		RouteItem item = new RouteItem();
		try {
			// If parsing fails, item keeps its defaults and the row is still filled from them.
			item.parse(favorites.getJSONObject(position));
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		viewHolder.fromText.setText(app.getLocalizedString(item.fromStation, "station_name"));
		try {
			// Each endpoint's color is read from metro.lines.<line_id>.line_color and is stored
			// without the leading '#'.
			viewHolder.fromText.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(item.fromStation.getString("line_id")).getString("line_color")));
			viewHolder.toText.setTextColor(Color.parseColor("#" + MyApplication.metroData.getJSONObject("metro").getJSONObject("lines").getJSONObject(item.toStation.getString("line_id")).getString("line_color")));
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// The click listener reads this tag back as the route key.
		viewHolder.rootView.setTag(item.routeKey);
		viewHolder.toText.setText(app.getLocalizedString(item.toStation, "station_name"));
		// One decimal place, so 12.345 shows as "12.3 km".
		viewHolder.distanceText.setText(String.format("%.1f km", item.distance));
		viewHolder.timeText.setText(item.time);
		viewHolder.priceText.setText(item.price);
		viewHolder.diagram.setData(item);
		viewHolder.diagram.favoriteMode = true;
	}
	
	@Override
	public FavoriteViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
		// Cached here because bindItem needs it for getLocalizedString.
		app = (MyApplication) parent.getContext().getApplicationContext();
		
		favorites = new JSONArray();
		
		try {
			Iterator<?> keys = MyApplication.favoriteRoutes.keys();
			while( keys.hasNext()) {
				String key = (String)keys.next();
				// Round-tripping through a string gives an independent copy, so adding "key"
				// leaves the shared favoriteRoutes untouched.
				JSONObject item = new JSONObject(MyApplication.favoriteRoutes.getJSONObject(key).toString());
				item.put("key", key);
				favorites.put(item);
			}
			favorites = sortByKey(favorites, "n");
		}
		catch (Exception e) {}
		
		View fav = LayoutInflater.from(parent.getContext())
		.inflate(R.layout.fav_layout, parent, false);
		fav.setOnClickListener(clickListener);
		return new FavoriteViewHolder(fav);
	}
	
////////////////////////////////////////////////////////////////////////////////
// CLICK LISTENER

	private class FavoriteClickListener implements View.OnClickListener {
		@Override
		public void onClick (View view) {
			Intent intent = new Intent();
			MainFav activity = (MainFav) context;
			// The tag was set in bindItem to the route key.
			intent.putExtra("fav", view.getTag().toString());
			activity.setResult(Activity.RESULT_OK, intent);
			activity.finish();
		}
	}
	
	private final View.OnClickListener clickListener = new FavoriteClickListener();
}
