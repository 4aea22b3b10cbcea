/*
 * Application object holding state shared by the screens: API URLs and item amount set through
 * setters, the effects list, flags, and result codes used between activities and the main screen's
 * handler. On creation, and again on each configuration change, it applies the locale saved under
 * the "lang" preference, where "def" means the device default. Creation also starts method
 * tracing.
 */
package com.bellania;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Debug;
import android.preference.PreferenceManager;

import com.bellania.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class BellaNiaFramesApp extends Application {
	private static final String LOG_TAG = "BellaNiaFramesApp";
	/**
	 * Built during instance initialization; CATID is a compile-time constant, so its value is
	 * already in place.
	 */
	public final String startUrl = "http://api.example/faapi?json=1&do=init&catid="+CATID+"&apikey=YOURAPIKEY";
	public static final String CATID = "34";
	private Locale locale;
	private SharedPreferences preferences;
	private String lang;
	public ArrayList<HashMap<String, Object>> effects;
	public Uri tmpUri;
	public boolean standartProgress = false; // Если флаг поднят ставим только
												// стандартный ProgressDialog,
												// для анимации бегущих квадратиков пользоваться не будем.
											
	
	
	public boolean resultActivityLoaded = false;
	private String apiUrl;
	private String apiImgUrl;
	private int amount=0;

	
	/**
	 * Used both as activity result codes and as handler message codes, and kept apart from the
	 * handler's own codes 0 to 2.
	 */
	public static final int RESULT_NO_INTERNET = 9997;
	public static final int RESULT_TERMINATE_BAD_CROP=9998;
	public static final int RESULT_TERMINATE=9999;
	public String log="";

	@Override
	public void onCreate() {
		setLocale();	
		Logger.debug(this, LOG_TAG,"startMethodTracing");
		Debug.startMethodTracing("BellaNia.WeddingFrames");


	}
	
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLocale();
}
		
	/**
	 * The preference is read only here; updateLocale reuses the cached lang, so a changed
	 * preference applies only after setLocale runs again.
	 */
	public void setLocale(){
		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
		this.lang = this.preferences.getString("lang", "def");
		updateLocale();
	}
	
	/**
	 * For lang "de", new Locale("de") becomes the JVM default and is written into the base
	 * context's resources; "def" keeps Locale.getDefault().
	 */
	public void updateLocale(){
		this.locale = lang.equals("def") ? Locale.getDefault() 
				: new Locale(lang);		
		Locale.setDefault(locale);		
		Configuration config = new Configuration();
		config.locale = locale;
		this.getBaseContext().getResources().updateConfiguration(config, null);
		Logger.debug(this, LOG_TAG,"set locale: " +this.locale.getDisplayName(this.locale)+" ("+this.locale.getDisplayCountry(this.locale)+"_"+this.locale.getDisplayLanguage(this.locale)+")" );

	}
	
	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	public String getApiImgUrl() {
		return apiImgUrl;
	}

	public void setApiImgUrl(String apiImgUrl) {
		this.apiImgUrl = apiImgUrl;
	}

	public void setAmount(int amount) {
		this.amount = amount;
		
	}
	
	public int getAmount() {
		return this.amount;
		
	}
	
	/**
	 * Only logs the runtime's max, free and total memory; nothing is freed.
	 */
	public static void memClean(Context context){
		Runtime r = Runtime.getRuntime();				
		Logger.debug(context.getApplicationContext(), LOG_TAG, "MEMTEST:: MAX="
				+ r.maxMemory() + "; FREE=" + r.freeMemory() + "; TOTAL="
				+ r.totalMemory());
	}

}
