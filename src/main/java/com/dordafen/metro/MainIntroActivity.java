package com.dordafen.metro;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.dordafen.metro.shanghai.R;

import org.greenrobot.eventbus.EventBus;

/** The launcher: shows the tab bar, and opens the favourite routes and the theme dialog from its menu. */
public class MainIntroActivity extends AppCompatActivity {
	/**
	 * This is matched in onActivityResult to recognise the favourites' answer.
	 */
	static final int FAVORITE_REQUEST = 1;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreate, the fragment manager restores the tab bar itself, so adding it again
		// would stack a second one.
		if (savedInstanceState != null) return;
		// The tab bar looks its pages up as soon as it resumes, and the pager creates them only
		// once it is attached to a window: so it is added when the window is shown.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run () {
				getSupportFragmentManager().beginTransaction()
						.add(android.R.id.content, new TabBarFragment()).commitNow();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		// The string ids double as the menu item ids matched below.
		menu.add(Menu.NONE, R.string.favorites, Menu.NONE, R.string.favorites);
		menu.add(Menu.NONE, R.string.theme, Menu.NONE, R.string.theme);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		if (item.getItemId() == R.string.favorites) {
			startActivityForResult(new Intent(this, MainFav.class), FAVORITE_REQUEST);
		} else if (item.getItemId() == R.string.theme) {
			new ThemeDialogFragment().show(getSupportFragmentManager(), "theme");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick posts nothing. A chosen route switches the pager to the scheme tab.
		if (requestCode == FAVORITE_REQUEST && resultCode == RESULT_OK) {
			EventBus.getDefault().post(new ActionEvent("showScheme"));
		}
	}

	/** The activity handles uiMode itself (see the manifest): it is drawn again in the new theme. */
	public void onThemeChanged () {
		recreate();
	}
}
