/*
 * Drives the favourites screen end to end. It seeds MyApplication.favoriteRoutes and opens MainFav
 * from the main activity's menu for a result. It then checks the rows' contents and order and
 * feeds the tapped row's result back to the main activity. A second test checks
 * FavoritesAdapter.sortByKey on its own.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.shanghai.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MainFavTest extends AppTestBase {
	@Test
	public void favouritesListNewestFirstAndReturnTheTappedRoute () throws Exception {
		// The two routes are keyed as "from-to", and their n field sets the order, so 117-230 with
		// n 5 must be listed before 113-217 with n 2.
		MyApplication.favoriteRoutes = new JSONObject("{"
				+ "\"113-217\": {\"from\": \"113\", \"to\": \"217\", \"distance\": 3.46, \"time\": \"12 min\", \"price\": \"3\", \"n\": 2},"
				+ "\"117-230\": {\"from\": \"117\", \"to\": \"230\", \"distance\": 52.04, \"time\": \"75 min\", \"price\": \"8\", \"n\": 5}}");
		MainIntroActivity activity = startApp();
		// Leaves the pager on the map page, so the final check that it is back on page 0 shows
		// that the returned result moved it.
		EventBus.getDefault().post(new ActionEvent("showMap"));
		shadowOf(activity).clickMenuItem(R.string.favorites);
		// Under Robolectric the menu click only records the intent, so the test builds MainFav
		// from that same intent itself.
		Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
		MainFav favorites = Robolectric.buildActivity(MainFav.class, opened).setup().get();
		idle();

		// MainFav's list is the first child of android.R.id.content.
		RecyclerView list = (RecyclerView) ((ViewGroup) favorites.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, list.getChildCount());
		FavoritesAdapter.FavoriteViewHolder newest = (FavoritesAdapter.FavoriteViewHolder) list.findViewHolderForAdapterPosition(0);
		assertEquals("Xujiahui", newest.fromText.getText().toString());
		assertEquals(0xFFE3002B, newest.fromText.getCurrentTextColor());
		assertEquals("Pudong International Airport", newest.toText.getText().toString());
		assertEquals(0xFF8CC220, newest.toText.getCurrentTextColor());
		// The stored distance 52.04 is shown with one decimal, as 52.0 km.
		assertEquals("52.0 km", newest.distanceText.getText().toString());
		assertEquals("75 min", newest.timeText.getText().toString());
		assertEquals("8", newest.priceText.getText().toString());

		// Position 1 is the older 113-217 route, and tapping it must finish MainFav with RESULT_OK
		// and that key in "fav".
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertTrue(favorites.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
		Intent result = shadowOf(favorites).getResultIntent();
		assertEquals("113-217", result.getStringExtra("fav"));
		// Robolectric does not hand the result back by itself, so it is delivered to the main
		// activity here.
		shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, result);
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void sortByKeyPutsTheHighestFirstAndCountsAMissingKeyAsZero () throws Exception {
		// A missing n counts as 0, so the order is 2, then the empty object, then -1.
		JSONArray sorted = FavoritesAdapter.sortByKey(new JSONArray("[{\"n\": -1}, {}, {\"n\": 2}]"), "n");
		assertEquals("[{\"n\":2},{},{\"n\":-1}]", sorted.toString());
	}
}
