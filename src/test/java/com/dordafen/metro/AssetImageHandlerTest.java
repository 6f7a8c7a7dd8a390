/*
 * Checks that the application's Picasso instance reads bundled images through the asset handler,
 * and how that handler treats an image that is not bundled.
 */
package com.dordafen.metro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AssetImageHandlerTest extends AppTestBase {
	@Test
	public void theAppsPicassoLoadsABundledImageByItsLastPathSegment () throws Exception {
		// Picasso loads synchronously only off the main thread.
		Bitmap bitmap = Executors.newSingleThreadExecutor().submit(
				() -> Picasso.with(RuntimeEnvironment.getApplication()).load("http://localhost/lines/line1.png").get()).get(20, TimeUnit.SECONDS);
		assertEquals(16, bitmap.getWidth());
	}

	@Test
	public void aMissingImageIsDeclinedAndAReadFailureGivesTheLauncherIcon () {
		AssetImageHandler handler = new AssetImageHandler();
		handler.context = RuntimeEnvironment.getApplication();
		Request missing = new Request.Builder(Uri.parse("http://localhost/lines/line99.png")).build();
		// Declining the request keeps Picasso from routing it here.
		assertFalse(handler.canHandleRequest(missing));
		// Called directly on a missing image, load still returns a bitmap, and its 48 px width
		// identifies the launcher icon.
		assertEquals(48, handler.load(missing, 0).getBitmap().getWidth());
	}
}
