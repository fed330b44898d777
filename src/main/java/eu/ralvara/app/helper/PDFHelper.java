/*
 * Finds PDF files bundled as app assets and opens them in an external viewer. showPDFContent
 * resolves a File in one of two places and then hands a FileProvider URI to a view intent. The
 * first is app-specific external storage, where the asset is copied through copyAsset and copyFile
 * when it is missing. The second is directly under the external storage directory.
 * findMatchingFileName stands apart and picks an asset name by regular expression.
 */
package eu.ralvara.app.helper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.app.android.core.helper.FileAccessHelper;
import com.solmetor.app.android.core.helper.IntentHelper;
import com.solmetor.lib_string_res.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class PDFHelper {
    public static String findMatchingFileName(Context context, String path, String regexPattern) {
        AssetManager assetManager = context.getAssets();
        try {
            String[] files = assetManager.list(path);
            if (files == null || files.length == 0) return null;

            // Sorting makes the choice deterministic: with "manual_v2.pdf" and "manual_v1.pdf" and
            // pattern "manual_v.*\\.pdf", "manual_v1.pdf" is returned. String.matches needs the
            // whole name to match, not just a part of it.
            Arrays.sort(files);

            for (String fileName : files) {
                if (fileName.matches(regexPattern)) {
                    return fileName;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void showPDFContent(String uniquePdfFileName, Application mApp, Context context, String path, boolean useExternalKonecta) {
        File pdfFile = null;
        if (useExternalKonecta) {
            if (mApp != null) {
                pdfFile = FileAccessHelper.getExternalFile(mApp,null, path + "/" + uniquePdfFileName);
                // An existing copy is reused and never refreshed from the assets.
                if (!pdfFile.exists()) {
                    File memoryFolder = FileAccessHelper.getExternalFile(mApp,null,path);
                    // FileOutputStream in copyAsset does not create parent folders, so the folder
                    // must exist before the copy.
                    memoryFolder.mkdirs();
                    copyAsset(context, uniquePdfFileName, path);
                }
            }
            else{
                // pdfFile stays null on this path, so null is passed on as the URI below.
                Toast.makeText(context, context.getResources().getString(R.string.asset_not_available), Toast.LENGTH_SHORT).show();

            }
        } else {
            File sdcard = FileAccessHelper.getExternalStorageDirectory();
            pdfFile = FileAccessHelper.getFile(sdcard,path + "/" + uniquePdfFileName);
        }

        // The authority must match the FileProvider declared for the app, and the file must lie
        // under a path that provider exposes, otherwise getUriForFile throws
        // IllegalArgumentException. A false result from the share call is reported as a missing
        // PDF viewer.
        if(!IntentHelper.startContentShareActivity(context, Intent.ACTION_VIEW, pdfFile!=null?FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileProvider", pdfFile):null, "application/pdf"))
            Toast.makeText(context, context.getResources().getString(R.string.hint_install_pdf_viewer), Toast.LENGTH_LONG).show();
    }

    private static void copyAsset(Context context, String uniquePdfFileName, String path) {
        AssetManager assetManager = context.getAssets();

        if (!StringUtils.isEmpty(uniquePdfFileName)) {
            File outFile = new File(context.getExternalFilesDir(null), path +"/"+uniquePdfFileName).getAbsoluteFile();
            try (InputStream in = assetManager.open( path + "/" + uniquePdfFileName);
                 OutputStream out = new FileOutputStream(outFile)) {
                copyFile(in, out);
                out.flush();
            } catch (Exception e) {
                // Removing the partly written file keeps the existence check in showPDFContent
                // from accepting a truncated copy later.
                outFile.delete();
                Log.e("tag", e.getMessage());
            }
        }
    }

    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Only the bytes actually read are written, so a final chunk shorter than 1024 bytes is
        // copied exactly. Closing the streams is left to the caller's try-with-resources.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
