package com.dordafen.metro;

/**
 * An action posted on the EventBus: "showScheme", "showMap", "showInfo", "location", or
 * "open.&lt;station_id&gt;".
 */
public class ActionEvent {
	/**
	 * Subscribers compare this name; for "open." the station id follows the dot.
	 */
	public final String action;

	public ActionEvent (String action) {
		this.action = action;
	}
}
