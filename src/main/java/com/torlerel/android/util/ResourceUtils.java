/*
 * Resolves resource ids by name within the app's own package, and converts dip to pixels.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.util.TypedValue;

public class ResourceUtils {
	public static int findLayoutResId(Context context, String name, int def) {
		return findResId(context, "layout", name, def);
	}
	
    public static int findStringResId(Context context, String name, int def) {
		return findResId(context, "string", name, def);
	}

	public static int findDrawableResId(Context context, String name, int def) {
		return findResId(context, "drawable", name, def);
	}
	
	/**
	 * The float result is truncated, e.g. 10 dip at density 1.5 gives 15 pixels.
	 */
	public static int convertDIPToPixels(Context context, int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dip, context.getResources().getDisplayMetrics());
	}

	/**
	 * getIdentifier returns 0 for an unknown name, so an unknown name and a null name both give
	 * def.
	 */
	private static int findResId(Context context, String resType, String name, int def) {
		if (name != null) {
			int id = context.getResources().getIdentifier(name, resType, context.getPackageName());
			if (id != 0)
				return id;
		}

		return def;
	}

}
