/*
 * Checks the main activity's first screen after startApp: five tabs with the scheme tab selected,
 * the pager on page 0, and the metro data loaded with eight stations.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.shanghai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;

public class MainIntroActivityTest extends AppTestBase {
	@Test
	public void startShowsTheTabBarWithTheSchemeSelected () throws Exception {
		MainIntroActivity activity = startApp();
		BottomNavigationView navigation = activity.findViewById(R.id.navigation);
		assertEquals(5, navigation.getMenu().size());
		assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		// The static metroData is filled while the app starts and is read here at metro.stations.
		assertEquals(8, MyApplication.metroData.getJSONObject("metro").getJSONObject("stations").length());
	}
}
