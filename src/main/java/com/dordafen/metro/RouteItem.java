package com.dordafen.metro;

import org.json.JSONException;
import org.json.JSONObject;

/** One favourite route, with its two stations looked up in the metro data. */
public class RouteItem {
	public String routeKey;
	public JSONObject fromStation;
	public JSONObject toStation;
	public double distance;
	public String time;
	public String price;

	/** Reads an entry of MyApplication.favoriteRoutes that carries its route key as "key". */
	public void parse (JSONObject route) throws JSONException {
		// A missing field or unknown station id throws JSONException, and the fields already read
		// stay set.
		JSONObject stations = MyApplication.metroData.getJSONObject("metro").getJSONObject("stations");
		routeKey = route.getString("key");
		fromStation = stations.getJSONObject(route.getString("from"));
		toStation = stations.getJSONObject(route.getString("to"));
		distance = route.getDouble("distance");
		time = route.getString("time");
		price = route.getString("price");
	}
}
