/*
 * Builds a diagnostics zip under idem_diagnostics in the public Documents folder and returns its
 * file name. It returns null if the file cannot be opened or the archive fails to close. The steps
 * run in order, writing app databases, crash reports, a logcat dump and log files into one shared
 * ZipOutputStream. The helpers print stack traces and skip whatever fails, so a partial archive
 * can still be returned. The media scanner learns of the file only after a clean close.
 */
package com.torlerel.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import com.solmetor.app.android.core.helper.FileAccessHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DiagnosticsFileCollector {
    public static String buildDiagnosticsReportArchive( Context ctx ) {
        String retFileName = null;

        File zipFile = buildZipFileNameAndPath();

        FileOutputStream fios;
        try {
            fios = new FileOutputStream(zipFile);
        } catch( Exception e ) {
            e.printStackTrace();
            return retFileName;
        }

        ZipOutputStream zos = new ZipOutputStream(fios);
        zos.setLevel(Deflater.BEST_COMPRESSION);

        //add db files
        addDbsToZip( ctx, zos );

        //add crash reports
        addCrashReportsToZip( zos );

        //add logcat to zipfile
        addLogcatToZip( zos );

        //add log files
        addLogFilesToZip( zos );

        // Closing zos finishes the zip, and only when that succeeds is the name returned. fios is
        // closed again in case zos.close failed before reaching it.
        boolean closed = false;
        try {
            zos.close();
            closed = true;
        } catch( Exception e ) {
            e.printStackTrace();
        }

        try {
            fios.close();
        } catch( Exception e ) {
            e.printStackTrace();
        }

        if( !closed ) {
            return retFileName;
        }

        //notifiy the media scanner so it becomes visible in the file manager
        MediaScannerConnection.scanFile(ctx, new String[] { zipFile.toString() }, null, null);

        retFileName = zipFile.getName();
        return retFileName;
    }

    /**
     * The name has minute precision and no extension, and Locale.US keeps its digits ASCII. Two
     * calls in the same minute reuse the path, and the second replaces the first file.
     */
    static File buildZipFileNameAndPath() {
        File dir = FileAccessHelper.getFile(FileAccessHelper.getExternalStoragePublicDirectory( FileAccessHelper.getEnvironmentDocuments() ), "idem_diagnostics");
        if( !dir.exists() ) {
            dir.mkdirs();
        }

        return FileAccessHelper.getFile(dir, new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date()));
    }

    /**
     * Pairs each name from databaseList with its full path and files them all under DBs/.
     */
    static void addDbsToZip(Context ctx, ZipOutputStream zos) {
        String dbNames[] = ctx.databaseList();
        File [] dbFiles = new File[dbNames.length];

        for(int i = 0; i < dbNames.length; i++) {
            dbFiles[i] = ctx.getDatabasePath(dbNames[i]);
        }

        addFilesToZip(dbFiles, "DBs", zos);
    }

    /**
     * Crash reports are .txt files in public Downloads whose names start with either prefix; both
     * sets go to CrashReports/.
     */
    static void addCrashReportsToZip(ZipOutputStream zos) {
        File crashReports = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File listFiles[] = getFilesInDirectory(crashReports, "proxy_fleetdev_crash_", ".txt");
        addFilesToZip(listFiles, "CrashReports", zos);

        listFiles = getFilesInDirectory(crashReports, "proxy_standalone_crash_", ".txt");
        addFilesToZip(listFiles, "CrashReports", zos);
    }

    static void addLogFilesToZip(ZipOutputStream zos) {
        File logfiles = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File listFiles[] = getFilesInDirectory(logfiles, "proxy_fleetdev", ".log");
        addFilesToZip(listFiles, "LogFiles", zos);

        listFiles = getFilesInDirectory(logfiles, "proxy_standalone", ".log");
        addFilesToZip(listFiles, "LogFiles", zos);
    }

    /**
     * Matches names by prefix and suffix only. listFiles returns null for a missing or unreadable
     * directory, which addFilesToZip accepts.
     */
    static File [] getFilesInDirectory( File directory, final String filePatternPrefix, final String filePatternPostfix ) {

        File [] retFiles = directory.listFiles( new FileFilter() {

            @Override
            public boolean accept( File pathname ) {
                final String fileName = pathname.getName();

                return fileName.startsWith(filePatternPrefix) && fileName.endsWith( filePatternPostfix );
            }
        });

        return retFiles;
    }

    static void addFilesToZip( File filesArr[], String parentFolderInZip, ZipOutputStream zos ) {
        // listFiles() returns null if the directory cannot be read
        if (filesArr == null) {
            return;
        }

        // Each file becomes one entry, parentFolder/fileName, or just fileName when the folder is
        // null. If one file fails, for example when putNextEntry throws ZipException on a name
        // already added, that file is skipped and the loop goes on.
        for( File file : filesArr ) {

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);

                String parent = parentFolderInZip == null ? "" : (parentFolderInZip + "/");
                ZipEntry zipEntry = new ZipEntry(parent + file.getName());
                zos.putNextEntry(zipEntry);

                byte[] bytes = new byte[1024];
                int length;
                // read returns -1 only at end of file, so the whole file is copied in 1024-byte
                // blocks.
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }

                zos.closeEntry();
            } catch( Exception e ) {
                e.printStackTrace();
            } finally {
                if( fis != null ) {
                    try {
                        fis.close();
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * exportLogcat always returns text, so logcat.txt is written even when logcat could not run;
     * it then holds the exception report.
     */
    static void addLogcatToZip(ZipOutputStream zos) {
        String logcat = exportLogcat();
        byte[] logcatBytes = logcat.getBytes();
        ZipEntry entry = new ZipEntry("logcat.txt");
        entry.setSize(logcatBytes.length);
        try {
            zos.putNextEntry(entry);
            zos.write(logcatBytes);
            zos.closeEntry();
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    static String exportLogcat() {

        Process process = null;
        BufferedReader bufferedReader = null;
        try
        {
            // -d dumps the current log buffer and exits, so readLine reaches the end of the
            // stream; -v threadtime adds time, process and thread ids to each line.
            process = Runtime.getRuntime().exec("logcat -d -v threadtime");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                log.append(line);
                log.append("\n");
            }

            return log.toString();
        }
        catch (Exception ex)
        {
            String ret = "Exception in DiagnosticsFileCollector.exportLogcat():\n";
            ret += ex.getMessage() + "\n";
            ret += Log.getStackTraceString(ex);

            return ret;
        }
        finally
        {
            if( bufferedReader != null ) {
                try {
                    bufferedReader.close();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
            }
            if( process != null ) {
                try {
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                process.destroy();
            }
        }
    }
}
