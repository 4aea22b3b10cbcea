package com.bellania.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Gives the ad views a context that outlives the screens: once created it keeps itself in
 * AdMobMemoryLeakWorkAroundActivity and closes its window.
 */
public class AdMobActivity extends Activity {
	public static AdMobActivity AdMobMemoryLeakWorkAroundActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdMobMemoryLeakWorkAroundActivity = this;
		finish();
	}

	public static AdMobActivity getInstance() {
		return AdMobMemoryLeakWorkAroundActivity;
	}

	public static void startAdMobActivity(Context context) {
		context.startActivity(new Intent(context, AdMobActivity.class));
	}
}
