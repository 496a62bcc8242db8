package com.telvivik.telenor.mm;

import android.app.Application;
import android.content.res.Configuration;

import com.bridavio.myplan.utils.PreferenceUtils;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

/**
 * The application. It keeps itself as the context for ToastUtils, holds the analytics tracker and
 * applies the chosen language.
 */
public class MyApplication extends Application {

	private static MyApplication instance;
	private Tracker tracker;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	/**
	 * The tracker shared by all screens, created on first use.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}

	/**
	 * Applies the stored language to the app's resources: "en" selects English, any other value
	 * (default "my") Myanmar.
	 */
	public void localeSetting() {
		String lang = PreferenceUtils.getStringPref(getApplicationContext(), "flexiplan", "lang", "my");
		Configuration config = new Configuration();
		config.locale = new Locale(lang.equalsIgnoreCase("en") ? "en" : "my");
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	}
}
