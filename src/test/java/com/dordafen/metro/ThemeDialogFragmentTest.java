/*
 * Opens ThemeDialogFragment from the main activity's menu and checks its three choices. Picking a
 * new one stores its index as a string under "theme", sets AppCompat's night mode and closes the
 * dialog. Picking the one already checked only closes the dialog.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.dordafen.metro.shanghai.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ThemeDialogFragmentTest extends AppTestBase {
	/** Opens the theme dialog from the main activity's menu and returns its list. */
	static ListView openThemeList (MainIntroActivity activity) {
		shadowOf(activity).clickMenuItem(R.string.theme);
		// Lets the pending fragment transaction commit, so that the dialog can then be found by
		// its tag.
		idle();
		ThemeDialogFragment dialog = (ThemeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("theme");
		return ((AlertDialog) dialog.getDialog()).getListView();
	}

	@Test
	public void choosingAThemeStoresAndAppliesIt () {
		ActivityController<MainIntroActivity> controller = startAppController();
		ListView themes = openThemeList(controller.get());
		assertEquals(3, themes.getCount());
		// Index 2 is the last of the three items and maps to MODE_NIGHT_YES.
		themes.performItemClick(null, 2, 2);
		idle();
		assertEquals("2", MyApplication.preferences.getString("theme", null));
		assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
		// The activity is read again from the controller after the night-mode change, since it may
		// have been recreated, and that instance must still show all five tabs.
		MainIntroActivity shown = controller.get();
		assertEquals(Configuration.UI_MODE_NIGHT_YES, shown.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
		assertFalse(themes.isShown());
		assertEquals(5, ((BottomNavigationView) shown.findViewById(R.id.navigation)).getMenu().size());
	}

	@Test
	public void choosingTheCheckedThemeOnlyClosesTheDialog () {
		// Stored before the app starts, so the dialog opens with item 1 checked.
		MyApplication.editor.putString("theme", "1").commit();
		MainIntroActivity activity = startApp();
		ListView themes = openThemeList(activity);
		assertEquals(1, themes.getCheckedItemPosition());
		themes.performItemClick(null, 1, 1);
		idle();
		assertFalse(themes.isShown());
		assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
	}
}
