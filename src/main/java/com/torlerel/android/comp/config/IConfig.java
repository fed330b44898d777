package com.torlerel.android.comp.config;

import com.torlerel.rt.core.fvdata.IFvData;

/**
 * The "Config" component: config items stored by category and name.
 */
public interface IConfig {

	/**
	 * Result of a read: the item (feature = name) and the result code.
	 */
	class ConfigResult {
		public IFvData mFvConfigItem;
		public ConfigErrorCodes mResultCode;

		public ConfigResult(IFvData fvConfigItem, ConfigErrorCodes resultCode) {
			mFvConfigItem = fvConfigItem;
			mResultCode = resultCode;
		}
	}

	ConfigResult getConfigItem(String category, String name);

	ConfigErrorCodes setConfigItem(String category, String name, long value);

	ConfigErrorCodes setConfigItem(String category, String name, float value);

	ConfigErrorCodes setConfigItem(String category, String name, String value);

	/** Stores value under its feature as name. */
	ConfigErrorCodes setConfigItem(String category, IFvData value);

	/** dataType: 1 long, 2 float, 3 string, 4 FvData XML. */
	ConfigErrorCodes setConfigItem(String category, String name, String value, int dataType);

	ConfigErrorCodes removeConfigItem(String category, String name);
}
