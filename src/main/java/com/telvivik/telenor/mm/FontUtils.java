package com.telvivik.telenor.mm;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Loads the fonts bundled under assets/<folder> and makes one of them the app's default typeface.
 */
public class FontUtils {

	private static final HashMap<String, Typeface> fonts = new HashMap<String, Typeface>();

	/**
	 * Loads every font file of the folder once, keyed by its name without the extension.
	 */
	public static void createFonts(Context context, String folder) {
		try {
			for (String file : context.getAssets().list(folder)) {
				String name = file.substring(0, Math.max(file.lastIndexOf('.'), 0));
				if (!name.equals("") && !fonts.containsKey(name)) {
					fonts.put(name, Typeface.createFromAsset(context.getAssets(), folder + "/" + file));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces Typeface's static default faces with <folder>/<fontName>.ttf, so views that set
	 * no typeface use it.
	 */
	public static void setDefaultFont(Context context, String folder, String fontName) {
		Typeface typeface = fonts.get(fontName);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(context.getAssets(), folder + "/" + fontName + ".ttf");
			fonts.put(fontName, typeface);
		}
		try {
			for (String field : new String[]{"DEFAULT", "SANS_SERIF", "SERIF", "MONOSPACE"}) {
				Field f = Typeface.class.getDeclaredField(field);
				f.setAccessible(true);
				f.set(null, typeface);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
