package com.dordafen.metro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as the launcher does, and clears the libraries' singletons after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static ActivityController<MainIntroActivity> startAppController () {
		// setup() runs create, start and resume, but the tab bar is added by a posted task, so the
		// main looper must be idled.
		ActivityController<MainIntroActivity> controller = Robolectric.buildActivity(MainIntroActivity.class).setup();
		idle();
		return controller;
	}

	static MainIntroActivity startApp () {
		return startAppController().get();
	}

	static void idle () {
		// This runs whatever was posted, such as the tab bar's transaction.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static TabBarFragment tabBar (MainIntroActivity activity) {
		// The tab bar is the only fragment in the content view.
		return (TabBarFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Each test's application registers its own Picasso, and its fragments subscribe anew. */
	@After
	public void clearSingletons () throws Exception {
		for (Class<?> type : new Class<?>[] {Picasso.class, EventBus.class}) {
			// These are private static fields of the libraries; nulling them lets the next test
			// build new instances.
			java.lang.reflect.Field field = type.getDeclaredField(type == Picasso.class ? "singleton" : "defaultInstance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}
}
