package com.bellania.utils;

import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.File;

/**
 * The screen an image task reports to: EffectActivity or EffectResultActivity.
 */
public interface ActivityViewable {
	void setResultBitmap(Bitmap resultBitmap);

	void setResultBitmapFile(File result);

	void setPreview();

	ProgressDialog getProgress();

	FullscreenProgressDialog getFProgress();

	void cancelTerminator();
}
