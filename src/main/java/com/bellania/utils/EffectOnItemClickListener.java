package com.bellania.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.bellania.BellaNiaFramesApp;
import com.bellania.EffectActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tap on a grid item opens EffectActivity for that item, for a result, so that the codes it
 * ends with (9997, 9998, 9999) reach the screen below.
 */
public class EffectOnItemClickListener implements AdapterView.OnItemClickListener {
	private ArrayList<HashMap<String, Object>> items;
	private Activity activity;

	public EffectOnItemClickListener(ArrayList<HashMap<String, Object>> items, Activity activity) {
		this.items = items;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(activity, EffectActivity.class);
		intent.putExtra("effectData", items.get(position));
		activity.startActivityForResult(intent, BellaNiaFramesApp.RESULT_TERMINATE);
	}
}
