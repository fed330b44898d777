package com.torlerel.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Toast;

/**
 * Builds the diagnostics report archive (DiagnosticsFileCollector) off the UI thread, then closes
 * the progress dialog and tells the user the result (okMsgRes with the archive name, or errMsgRes).
 */
public class DiagnosticsFileCollectorTask {

    public DiagnosticsFileCollectorTask() {
    }

    public void execute(final Activity activity, final int okMsgRes, final int errMsgRes, final Dialog progressDlg) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String fileName = DiagnosticsFileCollector.buildDiagnosticsReportArchive(activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDlg != null) {
                            progressDlg.dismiss();
                        }
                        String text = (fileName != null)
                                ? activity.getString(okMsgRes) + ": " + fileName
                                : activity.getString(errMsgRes);
                        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "DiagnosticsFileCollector").start();
    }
}
