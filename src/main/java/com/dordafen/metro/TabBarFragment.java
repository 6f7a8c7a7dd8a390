/*
 * Hosts the app's five main screens in a view pager driven by a bottom navigation bar. Picking a
 * navigation item switches pages without animation. The page listener then tells the previous tab
 * it is hidden and the new tab it is shown, and records the current index in selectedTab. The same
 * hide and show calls follow the fragment's pause and resume. While started, the fragment listens
 * on EventBus for ActionEvents that switch tabs from elsewhere, and it posts a "location" event
 * whenever the map tab becomes active.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordafen.metro.shanghai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabBarFragment extends Fragment {
	static private class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter (FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount () {
			// Must match the five cases in getItem, the switches in activateTab and deactivateTab,
			// and the navigation items.
			return 5;
		}

		@Override
		public Fragment getItem (int position) {
			if (position == 0) return new HomeFragment();
			if (position == 1) return new MapFragment();
			if (position == 2) return new DashboardFragment();
			if (position == 3) return new ArStationsFragment();
			if (position == 4) return new FlightsFragment();
			// Reached only for positions outside 0–4.
			return new Fragment();
		}
	}
	
	private DeactivatedViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	public MyApplication app;

////////////////////////////////////////////////////////////////////////////////
// ANDROID LIFECYCLE

	private String fragmentTag (int viewPagerId, int fragmentPosition) {
		// Matches the tag FragmentPagerAdapter gives its pages, built from the pager id and
		// position, so the live page fragments can be found by tag.
		return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
	}
	
	BottomNavigationView bottomNavigation;
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_tab_bar, container, false);
	}
	
	@Override 
	public void onPause() {
		super.onPause();
		// Pausing gives the current tab the same hidden callback it would get on a page switch.
		deactivateTab(selectedTab);
	}
	
	@Override
	public void onResume () {
		super.onResume();
		activateTab(selectedTab);
		app.setState(false);
	}
	
	@Override
	public void onStart () {
		super.onStart();
		// Registered only between onStart and onStop, so events posted while the fragment is
		// stopped are not received here.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onStop () {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

////////////////////////////////////////////////////////////////////////////////
// (IN)ACTIVATION CALLBACKS

	void deactivateTab (int index) {
		// Each page is looked up by its pager tag and cast to its own type; an index outside 0–4
		// does nothing.
		switch (index) {
		case 0: ((HomeFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 0))).onTabHidden(); break;
		case 1: ((MapFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 1))).onTabHidden(); break;
		case 2: ((DashboardFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 2))).onTabHidden(); break;
		case 3: ((ArStationsFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 3))).onTabHidden(); break;
		case 4: ((FlightsFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 4))).onTabHidden(); break;
		}
	}
	
	void activateTab (int index) {
		switch (index) {
		case 0: ((HomeFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 0))).onTabShown(); break;
		case 1: ((MapFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 1))).onTabShown(); break;
		case 2: ((DashboardFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 2))).onTabShown(); break;
		case 3: ((ArStationsFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 3))).onTabShown(); break;
		case 4: ((FlightsFragment)getChildFragmentManager().findFragmentByTag(fragmentTag(R.id.pager, 4))).onTabShown(); break;
		}
	}
	
////////////////////////////////////////////////////////////////////////////////
// EVENTBUS INTERFACES

	private int selectedTab = 0;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ActionEvent event) {
		event.action.split("\\.");
		// showInfo maps to page 2, showMap to page 1 and showScheme to page 0. Each acts only when
		// that page is not already current. Selecting the navigation item drives the pager through
		// the item listener below.
		if (event.action.equals("showInfo") && viewPager.getCurrentItem() != 2) {
			bottomNavigation.setSelectedItemId(R.id.navigation_dashboard);
			getView().clearFocus();
		}
		if (event.action.equals("showMap") && viewPager.getCurrentItem() != 1) {
			bottomNavigation.setSelectedItemId(R.id.map);
			getView().findViewById(R.id.swap).clearFocus();
		}
		if (event.action.equals("showScheme") && viewPager.getCurrentItem() != 0) {
			bottomNavigation.setSelectedItemId(R.id.navigation_home);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		app = (MyApplication) getContext().getApplicationContext();
		View view = getView();
		bottomNavigation = view.findViewById(R.id.navigation);
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		viewPager = view.findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 4 keeps all five pages created at once, so the tag lookups in activateTab and
		// deactivateTab can find every page.
		viewPager.setOffscreenPageLimit(4);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override public void onPageScrollStateChanged(int state) {}
		
			@Override
			public void onPageSelected(int position) {
				// Reselecting the same page neither hides nor reshows its tab.
				if (selectedTab == position) return;
				deactivateTab(selectedTab);
				selectedTab = position;
				activateTab(selectedTab);
				// Position 1 is the map page.
				if (position == 1)
					EventBus.getDefault().post(
						new ActionEvent("location"));
			}
		});
		bottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				switch (item.getItemId()) {
					// Passing false jumps without a scroll animation; onPageSelected then makes
					// the hide and show calls.
					case R.id.navigation_home:			{viewPager.setCurrentItem(0, false);} break;
					case R.id.map:						{viewPager.setCurrentItem(1, false);} break;
					case R.id.navigation_dashboard:		{viewPager.setCurrentItem(2, false);} break;
					case R.id.navigation_notifications:	{viewPager.setCurrentItem(3, false);} break;
					case R.id.flights:					{viewPager.setCurrentItem(4, false);} break;
				}
				// Returning true marks the item as selected in the bar.
				return true;
			}
		});
	}
}
