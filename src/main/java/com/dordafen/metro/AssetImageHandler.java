/*
 * Serves Picasso image requests from the app's bundled assets, using only the last path segment of
 * the request URI under the "app_images" asset folder. canHandleRequest opens the asset just to
 * check it has a non-zero size, and load reopens and decodes it. The context field must be set
 * before Picasso sends any request here.
 */
package com.dordafen.metro;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dordafen.metro.shanghai.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetImageHandler extends RequestHandler {
	public Context context;

	@Override
	public boolean canHandleRequest (Request data) {
		// Only the file name is kept, so a path such as /any/dir/logo.png looks up
		// app_images/logo.png.
		String filename = new File(data.uri.getPath()).getName();
		AssetManager assetManager = context.getAssets();
		int size = 0;
		try {
			InputStream stream = assetManager.open("app_images/" + filename);
			// An empty asset reports 0 and is declined; a missing one throws and also leaves size
			// at 0.
			size = stream.available();
			stream.close();
		} catch (IOException e) {
			// Missing asset: the request is not handled here.
		}
		return size > 0 && size < Integer.MAX_VALUE;
	}
	
	@Override
	public Result load (Request data, int networkPolicy) {
		Bitmap bitmap;
		try {
			String filename = new File(data.uri.getPath()).getName();
			AssetManager assetManager = context.getAssets();
			InputStream stream = assetManager.open("app_images/" + filename);
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			// When the asset cannot be opened, the launcher icon is returned instead, still
			// reported as loaded from disk.
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		}
		return new Result(bitmap, Picasso.LoadedFrom.DISK);
	}
	
}
