/*
 * Round-trips a timestamped text through a file in the documents folder: it writes the text, reads
 * it back by the file's length, compares the two and deletes the file. Every result carries the
 * file path. A missing folder, a mismatch, a failed delete or any exception gives NOK, and only a
 * full round trip gives OK.
 */
package com.solmetor.app.android.core.test;

import android.app.Activity;

import com.solmetor.app.android.core.helper.FileAccessHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class SystemTestFileAccess extends SystemTestBase {

    public SystemTestFileAccess() {
        id = "FileAccess";
        description = "test will write a file to the documents folder, read it back and delete it.";
        preconditions = "storage permission must be granted.";
    }

    @Override
    public SystemTestFileAccess getCopy() {
        final SystemTestFileAccess ret = new SystemTestFileAccess();
        ret.result.setValue(this.result.getResultState());
        ret.result.setMessage(this.result.getMessage());
        return ret;
    }

    @Override
    public SystemTestResult run() {
        SystemTestMessageBuilder msgBuilder = new SystemTestMessageBuilder(this);
        // The millisecond count makes the text differ from run to run, so stale content from an
        // earlier run cannot match.
        final String content = "system test " + System.currentTimeMillis();
        File dir = FileAccessHelper.getExternalStorageDirectory();
        if (dir == null) {
            return SystemTestResult.createError(msgBuilder.build("no documents folder"));
        }
        File file = FileAccessHelper.getFile(dir, "SystemTestFileAccess.txt");
        // Every later message is built from this builder, so each result, good or bad, names the
        // file.
        msgBuilder.addLine("file: " + file.getAbsolutePath());
        try {
            FileOutputStream out = FileAccessHelper.getFileOutputStream(file);
            try {
                out.write(content.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // The buffer is sized from the file as written: "system test " plus a 13-digit
            // millisecond count is 25 bytes, so the buffer holds 25.
            byte[] buffer = new byte[(int) file.length()];
            FileInputStream in = FileAccessHelper.getFileInputStream(file);
            try {
                int read = 0;
                // read() may return fewer bytes than asked, so the loop goes on until the buffer
                // is full. A -1 at end of stream stops it early and leaves the rest zero, which
                // the comparison then rejects.
                while (read < buffer.length) {
                    int n = in.read(buffer, read, buffer.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            if (!content.equals(new String(buffer, StandardCharsets.UTF_8))) {
                return SystemTestResult.createError(msgBuilder.build("file content read back differs"));
            }
            // Deleting is part of the test: a file that stays makes the result NOK.
            if (!file.delete()) {
                return SystemTestResult.createError(msgBuilder.build("file could not be deleted"));
            }
        } catch (Exception e) {
            return SystemTestResult.createError(msgBuilder.build("file access failed: " + e));
        }
        // Reached only when the write, the read-back and the delete all succeeded.
        final SystemTestResult ret = new SystemTestResult(SystemTestResult.resultstate.OK);
        ret.setMessage(msgBuilder.build("file written, read back and deleted"));
        return ret;
    }

    @Override
    public SystemTestResult runUiTest(Activity activity) {
        // The same check as run(); the user sees the message.
        return run();
    }
}
