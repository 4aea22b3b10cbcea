// Stand-in for the pager container sample, written from the app's calls: the layout that holds the
// ViewPager and keeps the frame screen's favorites box on the frame of the current page.
package com.example.pagercontainer;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.bellania.EffectActivity;
import com.bellania.WeddingFrames.R;
import com.bellania.utils.FavoriteManager;

import java.lang.reflect.Field;
import java.util.HashMap;

public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
	private ViewPager pager;
	private FavoriteManager favoriteManager;
	private EffectActivity activity;

	public PagerContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClipChildren(false);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		pager = (ViewPager) getChildAt(0);
	}

	public ViewPager getViewPager() {
		return pager;
	}

	public void putData(FavoriteManager favoriteManager, EffectActivity activity) {
		this.favoriteManager = favoriteManager;
		this.activity = activity;
		pager.setOnPageChangeListener(this);
	}

	public void removeData() {
		pager.setOnPageChangeListener(null);
		favoriteManager = null;
		activity = null;
	}

	public void onPageSelected(int position) {
		HashMap<String, Object> item = activity.getCurrentSelectedItem();
		CompoundButton box = (CompoundButton) activity.findViewById(R.id.favoritesButton);
		// The box only shows the page's state: its own listener, which adds and removes
		// favorites, is held back meanwhile.
		try {
			Field listener = CompoundButton.class.getDeclaredField("mOnCheckedChangeListener");
			listener.setAccessible(true);
			Object held = listener.get(box);
			listener.set(box, null);
			box.setChecked(favoriteManager.isFavorite((String) item.get("id")));
			listener.set(box, held);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageScrollStateChanged(int state) {
	}
}
