package com.torlerel.android.comp.filesend;

import java.io.File;
import java.util.List;

public interface IFileSendMgr {
	final String SHORT_NAME = "FiSeMgr";

    final int FRAGMENT_SIZE = 20000;

    /**
     * CompFileSendMgr starts with this value until the constructor sets the configured size. The
     * size includes the header and file name bytes.
     */
    final int FRAGMENT_SIZE_LEGACY = 900;           //Legacy fragment size

	
	/**
	 * Returns the URIs of all files whose names start with fileNameStart
	 */
	List<String> getFileUris(final String fileNameStart);
	/**
	 * Returns all file names that start with fileNameStart
	 */
	List<String> getFileNames(final String fileNameStart);
	
	/**
	 * Sends every file whose name starts with fileNameStart and returns the names sent.
	 */
	List<String> sendFiles(final String fileNameStart);
	
	/**
	 * Resolved by getOutDir below the app's external files directory.
	 */
	final String FILE_CAPTURE_DIR = "files_cap/";
	File getOutDir();

	void deleteFiles(final String fileNameStart);
}
