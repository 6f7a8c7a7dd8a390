package com.dordafen.metro;

import com.dordafen.metro.shanghai.R;

/** Placeholder: this tab's screen is not part of this code (see PlaceholderTabFragment). */
public class MapFragment extends PlaceholderTabFragment {
	public MapFragment () {
		super(R.string.map);
	}
}
