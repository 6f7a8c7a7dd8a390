package com.dordafen.metro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/** Lists the favourite routes; tapping one returns its route key as the "fav" extra. */
public class MainFav extends AppCompatActivity {
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no layout file: the list is the whole content view.
		RecyclerView list = new RecyclerView(this);
		list.setLayoutManager(new LinearLayoutManager(this));
		// The adapter is given this activity, through which a tap sets the "fav" result.
		list.setAdapter(new FavoritesAdapter(this));
		setContentView(list);
	}
}
