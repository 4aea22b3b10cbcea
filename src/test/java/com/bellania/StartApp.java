package com.bellania;

import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellania.WeddingFrames.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a user meets it: the frames service stand-in on this machine, then the
 * app in its host, and prints what the main screen shows. Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		BellaNiaActivity activity = MainScreenTest.launch();
		GridView grid = (GridView) activity.findViewById(R.id.effectsGridView);
		System.out.println("Frames: " + ((TextView) activity.findViewById(R.id.infoTxt)).getText()
				+ "   Favorites " + ((TextView) activity.findViewById(R.id.favoritesCount)).getText());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			final ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
			idleUntil(() -> cell.getDrawable() != null);
			HashMap<String, Object> frame = activity.appState.effects.get(i);
			System.out.println("  [" + frame.get("id") + "] " + frame.get("name") + "  thumbnail "
					+ cell.getDrawable().getIntrinsicWidth() + "x" + cell.getDrawable().getIntrinsicHeight()
					+ " from " + frame.get("listUrl"));
		}
	}
}
