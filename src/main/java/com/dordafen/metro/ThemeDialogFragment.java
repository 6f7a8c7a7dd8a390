/*
 * Shows a single-choice dialog of app themes and saves the one picked. onCreate loads display
 * names and their matching values from two parallel string arrays and reads the saved "theme"
 * preference, defaulting to "0". onCreateDialog checks the entry whose value matches the saved
 * theme. Picking a different entry saves its value, applies it through the application and
 * notifies the host, which must be a MainIntroActivity.
 */
package com.dordafen.metro;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.dordafen.metro.shanghai.R;

public class ThemeDialogFragment extends DialogFragment {
	public MyApplication app;
	private String selectedTheme;
	
////////////////////////////////////////////////////////////////////////////////
// THEME DIALOG

	private CharSequence[] themeNames;
	private CharSequence[] themeValues;
	private int selectedIndex;
	/**
	 * Returns -1 when the saved value is not in themeValues, which leaves no item checked.
	 */
	private int selectedThemeIndex () {return indexOfTheme(this.selectedTheme);}

////////////////////////////////////////////////////////////////////////////////
// DIALOG LISTENERS

	DialogInterface.OnClickListener themeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick (DialogInterface dialog, int which) {
			// Picking the already checked item only dismisses the dialog.
			if (selectedIndex != which) {
				selectedIndex = which;
				selectedTheme = themeValues[selectedIndex].toString();
				
				//Saving theme to preferences
				MyApplication.editor.putString("theme", selectedTheme).commit();
				app.applyTheme(selectedTheme);
				((MainIntroActivity) getActivity()).onThemeChanged();
			}
			dialog.dismiss();
		}
	};
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.theme));
		builder.setNegativeButton(null, null);

		selectedIndex = selectedThemeIndex();
		builder.setSingleChoiceItems(themeNames, selectedIndex, themeListener);
		
		return builder.create();
	}

	public int indexOfTheme (String theme) {
		if (theme == null || themeValues == null) {
			return -1;
		}
		// Scans from the end, so if a value appears twice the later index is returned.
		for (int i = themeValues.length - 1; i >= 0; i--) {
			if (themeValues[i].equals(theme)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (MyApplication) getActivity().getApplicationContext();
		themeNames = getResources().getStringArray(R.array.themeArray);
		themeValues = getResources().getStringArray(R.array.themeValues);
		
		selectedTheme = MyApplication.preferences.getString("theme", "0");
	}
	
	
}
