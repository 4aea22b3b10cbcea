// Stand-in for the lazy image list library, written from the app's calls: an adapter over a list of
// image URLs whose cells load their images off the main thread, through the app's ImageCache.
package com.fedorvlasov.lazylist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bellania.utils.ImageCache;
import com.bellania.utils.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LazyAdapter extends BaseAdapter {
	private static final String LOG_TAG = "LazyAdapter";
	private static final ExecutorService loader = Executors.newFixedThreadPool(3);
	private final Activity activity;
	private final List<String> urls;
	private final ImageCache cache;
	private double scale = 1;

	public LazyAdapter(Activity activity, List<String> urls) {
		this.activity = activity;
		this.urls = urls;
		this.cache = new ImageCache(activity);
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public int getCount() {
		return urls.size();
	}

	public Object getItem(int position) {
		return urls.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
		int side = (int) (activity.getResources().getDisplayMetrics().widthPixels / 3 * scale);
		image.setLayoutParams(new AbsListView.LayoutParams(side, side));
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setImageDrawable(null);
		String url = urls.get(position);
		image.setTag(url);
		load(url, image);
		return image;
	}

	/** A cached image is read from disk; a new one is fetched once and put in the cache. */
	private void load(final String url, final ImageView image) {
		loader.execute(new Runnable() {
			public void run() {
				Bitmap bmp = cache.getImage(url);
				if (bmp == null) {
					try {
						InputStream in = new URL(url).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
						cache.setImage(bmp, url);
					} catch (Exception e) {
						Logger.error(activity, LOG_TAG, "failed to load " + url, e);
						return;
					}
				}
				final Bitmap loaded = bmp;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (url.equals(image.getTag())) {
							image.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}
}
