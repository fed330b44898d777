/*
 * Manages a capture folder under the app's external files directory and ships its files to the
 * backend as fragmented GATS message 57. The constructor empties the folder left from earlier
 * runs, and onLoad creates it. Callers then look files up by name prefix, send them or delete
 * them. Sending reads each matching file whole, splits it with FileSendMgrHelper into fragments
 * sized to fit the configured limit after header and name, and deletes the file afterwards.
 */
package com.torlerel.android.comp.filesend;

import android.content.Context;
import android.net.Uri;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.msg.ETFMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CompFileSendMgr extends Component implements IFileSendMgr {
	private static final String TAG = IFileSendMgr.SHORT_NAME;
	
	private Context mContext;

    /**
     * Maximum bytes per message, counting the 7-byte header and the file name. The constructor
     * replaces the 900-byte legacy default with backendFileFragmentSize.
     */
    private int FRAGMENT_SIZE_IN_USE = FRAGMENT_SIZE_LEGACY;

	
	public CompFileSendMgr(String name, Context appContext, int backendFileFragmentSize) {
		super(name);
		mContext = appContext;
		// Runs before onLoad creates the folder, so on a first start there is nothing to delete.
		deleteFilesInDir(getOutDir());			// Clean old files at start of App

        FRAGMENT_SIZE_IN_USE = backendFileFragmentSize;
	}
	
	@Override
	public void onLoad() {
		getOutDir().mkdirs();
	}

	@Override
	public List<String> getFileUris(final String fileNameStart) {
		List<String> retVal = new ArrayList<>();
		if (fileNameStart != null) {
			File[] dirFiles = getOutDir().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					// This prefix match is case-sensitive, unlike sendFiles and deleteFiles, which
					// lower-case both sides. A null prefix yields an empty list.
					return pathname.getName().startsWith(fileNameStart);
				}
			});
			if (dirFiles != null) {
				for (File file : dirFiles) {
					retVal.add(Uri.fromFile(file).toString());
				}
			}
		}
		
		return retVal;
	}

	@Override
	public List<String> getFileNames(final String fileNameStart) {
		List<String> retVal = new ArrayList<>();
		if (fileNameStart != null) {
			File[] dirFiles = getOutDir().listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().startsWith(fileNameStart);
				}
			});
			if (dirFiles != null) {
				for (File file : dirFiles) {
					retVal.add(file.getName());
				}
			}
		}
		
		return retVal;
	}

	@Override
	public List<String> sendFiles(final String fileNameStart) {
		List<String> retVal = new ArrayList<>();
		if (fileNameStart != null) {
			// Files are sent synchronously, one after another, on the caller's thread. The
			// returned list holds every matching name, whether or not its send went through.
			String[] sFiles = getOutDir().list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(fileNameStart.toLowerCase());
				}
			});
			if (sFiles != null) {
				for (String fileName : sFiles) {
					Trace.i(TAG, "Sending file: " + fileName);
					retVal.add(fileName);
					sendFileM57(fileName);
				}
			}
		}
		
		return retVal;
	}

	@Override
	public File getOutDir(){
		// Built afresh on every call, so all methods resolve the same folder path.
		return new File(mContext.getExternalFilesDir(null), FILE_CAPTURE_DIR);
	}

    @Override
    public void trigger(ETFMessage trigger) {
        // Trigger events are not handled
    }

    @Override
    public void onTimer(int tickCount) {
        // Cyclic timer events are not handled
    }

    private void sendFileM57(final String fileName) {
		File file = null;
		try {
			file = new File(getOutDir().getPath(), fileName);
		} catch (Exception e) {
		}
		
		if (file != null) {
			int size = (int) file.length();
			byte[] bytes = new byte[size];
			try {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
				buf.read(bytes, 0, size);
				buf.close();
			} catch (Exception e) {
				Trace.e(TAG, "sendFileM57::Error reading picture file", e);
				return;
			}
			
			// For a 2500-byte file named a.jpg (5 bytes) and a 900-byte limit, each fragment
			// carries 900-7-5 = 888 bytes. That gives ceil(2500/888) = 3 fragments of 888, 888 and
			// 724 bytes. An empty file, or a name too long for the limit, sends nothing.
			if (size > 0) {
				final byte[] nameByteArray = fileName.getBytes(StandardCharsets.ISO_8859_1);
                final int fragmentSizeInUse = FileSendMgrHelper.getFragmentSize2Use(nameByteArray, FRAGMENT_SIZE_IN_USE);
				if (fragmentSizeInUse > 0) {
					final int numFragments = (int) Math.ceil((double)size / fragmentSizeInUse);
					for (int i = 0; i < numFragments; i++) {
						final FvDataArray byteArray = FileSendMgrHelper.getFragmentByteArray(bytes, nameByteArray, i, numFragments, fragmentSizeInUse, size);
						// Ids read like M57:a.jpg:1/3. The index inside the payload starts at 0,
						// while the id counts from 1.
						GatsMacroSender.sendGatsMessageToBackend(57L, 2L, "M57:" + fileName + ":" + String.valueOf(i + 1) + "/" + String.valueOf(numFragments), 10, byteArray);
					}
				}
			}

			// After sending, the file is deleted
            Trace.i(TAG, "delete file after sending: "+Boolean.toString(file.delete()));
		}
	}
	
	/**
	 * Deletes all files in given directory
	 */
	private void deleteFilesInDir(final File outDir) {
		// Each entry gets a plain delete, so subfolders that are not empty remain.
		if ((outDir != null) && outDir.isDirectory()) {
			File[] fileList = outDir.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					file.delete();
				}
			}
		}
	}

	@Override
	public void deleteFiles(final String fileNameStart) {
		if (fileNameStart != null) {
			String[] sFiles = getOutDir().list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().startsWith(fileNameStart.toLowerCase());
				}
			});
			if (sFiles != null) {
				for (String fileName : sFiles) {
					// A failed delete is only logged, and the remaining matches are still
					// processed.
					Trace.i(TAG, "deleting picture: " + fileName);
					File picFile = new File(getOutDir().getPath(), fileName);
					try {
						final boolean wasDeleted = picFile.delete();
						if (!wasDeleted) Trace.i(TAG, "Error: failed to delete picture: " + fileName);
					} catch (final Exception ex) {
						Trace.e(TAG, "Error: failed to delete picture: " + fileName);
					}
				}
			}
		}
	}
}
