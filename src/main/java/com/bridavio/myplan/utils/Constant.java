package com.bridavio.myplan.utils;

/**
 * Shared constants and app-wide flags.
 */
public class Constant {
	/**
	 * Name of the plan table in the bundled database.
	 */
	public static final String TABLE_PLAN = "plan";
	/**
	 * Set once a screen was opened from the plan flow; back then returns to the plan builder.
	 */
	public static boolean isPlan;
	/**
	 * Set once the notification extras of the current launch were acted on.
	 */
	public static boolean IS_HANDLED_NOTIFICATION_INTENT;
}
