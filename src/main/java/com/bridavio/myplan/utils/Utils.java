package com.bridavio.myplan.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small helpers shared by the screens: colours, network state, JSON parsing, app version, data
 * amounts, assets and sharing.
 */
public class Utils {

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Parses a response body. Returns null for null or text that is not a JSON object.
	 */
	public static JSONObject getJsonObject(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The installed versionCode, or 0 when the package cannot be read.
	 */
	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * An amount in MB as text: below 1024 as "512 MB", from 1024 as GB, e.g. "1 GB" or "1.5 GB".
	 */
	public static String getDataConversion(int mb) {
		if (mb < 1024) {
			return mb + " MB";
		}
		BigDecimal gb = new BigDecimal(mb).divide(new BigDecimal(1024), 2, RoundingMode.HALF_UP);
		return gb.stripTrailingZeros().toPlainString() + " GB";
	}

	/**
	 * Reads a text file from the assets, or returns null when it cannot be read.
	 */
	public static String loadJSONFromAsset(Context context, String fileName) {
		try {
			InputStream is = context.getAssets().open(fileName);
			byte[] buffer = new byte[is.available()];
			int read = is.read(buffer);
			is.close();
			return new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Opens the system chooser to share plain text; the chooser title is titleRes.
	 */
	public static void startShareIntentChooser(Context context, String text, int titleRes) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		context.startActivity(Intent.createChooser(intent, context.getString(titleRes)));
	}

	/**
	 * Sorts values in ascending order.
	 */
	public static class ValueComparator implements Comparator<Integer> {
		@Override
		public int compare(Integer a, Integer b) {
			return a.compareTo(b);
		}
	}
}
