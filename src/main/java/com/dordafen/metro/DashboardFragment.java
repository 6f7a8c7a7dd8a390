package com.dordafen.metro;

import com.dordafen.metro.shanghai.R;

/** Placeholder: this tab's screen is not part of this code (see PlaceholderTabFragment). */
public class DashboardFragment extends PlaceholderTabFragment {
	public DashboardFragment () {
		// The tab shows, and logs, the R.string.info name.
		super(R.string.info);
	}
}
