/*
 * Checks that HeightEvaluator, used as a ValueAnimator's evaluator, writes each interpolated value
 * into the given view's layout height as the animator moves.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HeightEvaluatorTest extends AppTestBase {
	@Test
	public void eachFrameWritesTheValueToTheViewsHeight () {
		View view = new View(RuntimeEnvironment.getApplication());
		view.setLayoutParams(new ViewGroup.LayoutParams(10, 100));
		ValueAnimator animator = ValueAnimator.ofObject(new HeightEvaluator(view), 100, 300);
		animator.setInterpolator(new LinearInterpolator());
		// With a linear interpolator, fraction 0.5 between 100 and 300 gives 100 + 0.5 × 200 =
		// 200.
		animator.setCurrentFraction(0.5f);
		assertEquals(200, view.getLayoutParams().height);
		animator.setCurrentFraction(1f);
		assertEquals(300, view.getLayoutParams().height);
	}
}
