// Stand-in for the ad SDK's banner (ad services are not rebuilt here): a plain view that sits in
// its holder and loads nothing.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	private final int height;
	private boolean ready;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
		height = (int) (size.height * activity.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	public void loadAd(AdRequest request) {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isRefreshing() {
		return false;
	}

	public void destroy() {
		ready = false;
	}
}
