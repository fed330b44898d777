package com.torlerel.android.comp.config;

/**
 * Result codes of the config component's reads and writes.
 */
public enum ConfigErrorCodes {
	OK,
	NOT_FOUND_IN_DB,
	MULTIPLE_NAME_CATEGORY_ITEMS,
	COULD_NOT_CONVERT_FV_XML,
	COULD_NOT_PARSE_AS_SAVED_DATATYPE,
	EXCEPTION_THROWN,
	EXISTENT_WITH_DIFFERENT_DATATYPE
}
