package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

/**
 * Helper functions for TourRenderers.
 */
public class RendererUtils {

	/* ******************************************************************************************************************
	 * Generate display-friendly strings
	 *  ******************************************************************************************************************/

	// Strip first part (up to and including first '.' if present)
	public static String cutPrefixFromJobNumber(final String jobNumber) {
		// "123.4711" gives "4711". Without a dot, or with the dot as the last character as in
		// "123.", the input comes back whole. A null jobNumber throws NullPointerException.
		int i = jobNumber.indexOf('.');
		if (i != -1 && ++i < jobNumber.length()) {
			return jobNumber.substring(i);
		} else {
			return jobNumber;
		}
	}

	/**
	 * Creates a tour name based on the job number and job description
	 * @param jobNumber usually contains a leading job ID that is stripped if "stripJobID" is true
	 * @param jobDescription a job description that is added to the job name
	 * @param stripJobID if true, the prefix of jobNumber is cut before using it
	 * @return e.g. 4711 - Cargo to Munich
	 */
	public static String createTourName(final String jobNumber, final String jobDescription, final boolean stripJobID) {
		StringBuilder result = new StringBuilder();

		if (!TextUtils.isEmpty(jobNumber)) {
			if (stripJobID) {
				result.append(cutPrefixFromJobNumber(jobNumber));
			} else {
				result.append(jobNumber);
			}
		}

		// " - " appears only when both parts are non-empty. ("123.4711", "Cargo", true) gives
		// "4711 - Cargo", an empty number gives "Cargo", and two empty parts give "".
		if (!TextUtils.isEmpty(jobDescription)) {
			if (!TextUtils.isEmpty(result)) {
				result.append(" - ");
			}
			result.append(jobDescription);
		}

		return result.toString();
	}

	/**
	 * Creates display friendly stop name from job number or stop internal number
	 * @param jobNumber is the job number, may be null
	 * @param stopNumber depending on stop type this may be internal stop number, may be null
	 * @param stripJobID if true, first part (up to and incl. the first '.') of jobNumber is cut before using it
	 * @return The stopNumber value if not null or empty, otherwise the prefix-stripped jobNumber (depending on stripJobID),
	 * 		   or the empty string if both are null or empty
	 */
	public static String createStopName(final String jobNumber, final String stopNumber, final boolean stripJobID) {
		// With stripJobID false the jobNumber is used as it is, without cutting its prefix,
		// when stopNumber is empty.
		if (!TextUtils.isEmpty(stopNumber)) {
			return stopNumber;
		} else if (!TextUtils.isEmpty(jobNumber)) {
			return stripJobID ? cutPrefixFromJobNumber(jobNumber) : jobNumber;
		} else {
			return "";
		}
	}

	public static String convertColorToHex(final Context context, final int color) {
		try
		{
			// result value needs to be something like "#05294e"
			return "#" + String.format("%06X", (0xffffff & ContextCompat.getColor(context, color)));
		} catch (Exception e){
			return "#05294e";
		}
	}
}
