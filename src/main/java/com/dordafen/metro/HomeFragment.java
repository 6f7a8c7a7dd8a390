package com.dordafen.metro;

import com.dordafen.metro.shanghai.R;

/** Placeholder: this tab's screen is not part of this code (see PlaceholderTabFragment). */
public class HomeFragment extends PlaceholderTabFragment {
	public HomeFragment () {
		// The tab shows, and logs, the R.string.scheme name.
		super(R.string.scheme);
	}
}
