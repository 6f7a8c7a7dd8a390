/*
 * Integer animation evaluator that also writes each interpolated value into a view's layout
 * height, so animating from 0 to 300 resizes the view on every frame.
 */
package com.dordafen.metro;

import android.animation.IntEvaluator;
import android.view.View;
import android.view.ViewGroup;

public class HeightEvaluator extends IntEvaluator {
	private final View view;
	
	
	public HeightEvaluator (View view) {
		this.view = view;
	}
	
	@Override
	public Integer evaluate (float fraction, Integer startValue, Integer endValue) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.height = super.evaluate(fraction, startValue, endValue);
		view.setLayoutParams(params);
		return params.height;
	}


	
	
}
