/*
 * Checks that tab changes, made from the bottom navigation or from ActionEvents on the EventBus,
 * move the ViewPager to the matching page. It also checks that each page's fragment logs paired
 * shown and hidden messages under PlaceholderTabFragment.TAG.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.shanghai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class TabBarFragmentTest extends AppTestBase {
	/** Records the actions posted on the EventBus. */
	public static class Recorder {
		final List<String> actions = new ArrayList<>();

		Recorder () {
			// Registering in the constructor means only events posted after the Recorder is
			// created are recorded.
			EventBus.getDefault().register(this);
		}

		@Subscribe
		public void onEvent (ActionEvent event) {
			actions.add(event.action);
		}
	}

	/**
	 * Reads the messages logged under the tab fragment's tag, in order, through Robolectric's log
	 * capture.
	 */
	static List<String> tabCallbacks () {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PlaceholderTabFragment.TAG)) messages.add(item.msg);
		return messages;
	}

	@Test
	public void navigationShowsEachPageWithPairedCallbacks () {
		ActivityController<MainIntroActivity> controller = startAppController();
		MainIntroActivity activity = controller.get();
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		ViewPager pager = activity.findViewById(R.id.pager);
		Recorder recorder = new Recorder();
		// Selecting R.id.map twice in a row checks that reselecting the current tab adds no extra
		// shown/hidden pair.
		int[] items = {R.id.map, R.id.map, R.id.navigation_dashboard, R.id.navigation_notifications, R.id.flights, R.id.navigation_home};
		int[] pages = {1, 1, 2, 3, 4, 0};
		for (int i = 0; i < items.length; i++) {
			navigation.setSelectedItemId(items[i]);
			assertEquals(pages[i], pager.getCurrentItem());
		}
		// With the scheme tab current, pausing and resuming adds one more Scheme hidden/Scheme
		// shown pair at the end of the log.
		controller.pause().resume();
		assertEquals(Arrays.asList("Scheme shown", "Scheme hidden", "Map shown", "Map hidden", "Info shown",
				"Info hidden", "Flights shown", "Flights hidden", "Scheme shown", "Scheme hidden", "Scheme shown"), tabCallbacks());
		// Exactly one action is posted during the whole run, and it is "location".
		assertEquals(Arrays.asList("location"), recorder.actions);
	}

	@Test
	public void actionEventsSelectTheirTabs () {
		MainIntroActivity activity = startApp();
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		ViewPager pager = activity.findViewById(R.id.pager);
		// Each action names a tab, and the item and page it must select sit at the same index in
		// the parallel arrays.
		String[] actions = {"showInfo", "showMap", "showScheme"};
		int[] items = {R.id.navigation_dashboard, R.id.map, R.id.navigation_home};
		for (int i = 0; i < actions.length; i++) {
			EventBus.getDefault().post(new ActionEvent(actions[i]));
			assertEquals(items[i], navigation.getSelectedItemId());
			assertEquals(new int[] {2, 1, 0}[i], pager.getCurrentItem());
		}
	}
}
