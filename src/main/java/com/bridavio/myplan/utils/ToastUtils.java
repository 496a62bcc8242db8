package com.bridavio.myplan.utils;

import android.widget.Toast;

import com.telvivik.telenor.mm.MyApplication;

/**
 * Long toasts shown on the application context, so callers need no Context.
 */
public class ToastUtils {

	public static void showLong(int resId) {
		Toast.makeText(MyApplication.getInstance(), resId, Toast.LENGTH_LONG).show();
	}

	public static void showLong(String text) {
		Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_LONG).show();
	}
}
