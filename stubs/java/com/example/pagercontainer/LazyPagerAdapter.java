// Stand-in for the pager container sample's adapter, written from the app's calls: its pages are the
// LazyAdapter's views of the same URL list, at that adapter's scale.
package com.example.pagercontainer;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.fedorvlasov.lazylist.LazyAdapter;

public class LazyPagerAdapter extends PagerAdapter {
	private final LazyAdapter lazyAdapter;

	public LazyPagerAdapter(Activity activity, LazyAdapter lazyAdapter) {
		this.lazyAdapter = lazyAdapter;
	}

	@Override
	public int getCount() {
		return lazyAdapter.getCount();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = lazyAdapter.getView(position, null, container);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object page) {
		container.removeView((View) page);
	}

	@Override
	public boolean isViewFromObject(View view, Object page) {
		return view == page;
	}
}
