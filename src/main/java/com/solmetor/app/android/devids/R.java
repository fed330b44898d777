package com.solmetor.app.android.devids;

/**
 * DeviceIds Resources
 * 
 */
public final class R {
	private R() {
	}
}
