package com.quaralix.quaralix.core.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;

import com.quaralix.quaralix.support.RoundImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

/**
 * Base of the app's screens. Shows the layout given by getLayout(); the action bar comes from the
 * theme and is reached with getSupportActionBar().
 */
public abstract class ActivityWithToolbar extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());
	}

	protected abstract int getLayout();

	protected void show(View view) {
		view.setVisibility(View.VISIBLE);
	}

	protected void hideAsGone(View view) {
		view.setVisibility(View.GONE);
	}

	/**
	 * Loads the image at url into imageView with round corners; nothing happens without a url.
	 */
	protected void showRoundedImage(String url, final ImageView imageView) {
		if (url == null || url.isEmpty()) {
			return;
		}
		ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(loadedImage));
			}
		});
	}
}
