package com.dordafen.metro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/** A ViewPager that the user cannot swipe: only the bottom navigation switches its pages. */
public class DeactivatedViewPager extends ViewPager {
	public DeactivatedViewPager (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent event) {
		// Never intercepting leaves every touch to the page's own views.
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Consuming nothing here means a swipe never turns the page.
		return false;
	}
}
