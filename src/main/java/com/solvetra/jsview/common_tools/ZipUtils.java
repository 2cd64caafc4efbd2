/*
 * Extracts entries of a zip archive on disk into a destination directory, keeping only entries
 * whose names fully match a regular expression. unzip walks the archive's entries in order and
 * filters each one by pattern and by canonical location. It creates directories as needed and
 * copies each file through copyStream into an instrumented output stream. Failures are reported as
 * a return code rather than thrown.
 */
package com.solvetra.jsview.common_tools;

import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    
    /**
     * Copies until end of stream in chunks of up to 512 KiB; neither stream is closed here, so the
     * caller owns both.
     */
    private static void copyStream(InputStream input,OutputStream output) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[512 * 1024];
        while((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Returns 0 when every matching entry was written and -1 on any exception; files written
     * before a failure stay on disk.
     */
    public static int unzip(String zipName,String destinationDirectory,String subPathRegex) {
        FileUtils.makeDirs(destinationDirectory, 755);
        // A null regex matches every entry; matches() needs the whole name to match, so
        // "assets/.*" accepts "assets/a.js" but not "lib/assets/a.js".
        Pattern p = Pattern.compile(subPathRegex==null?".*":subPathRegex);

        long start=System.currentTimeMillis();
        java.util.zip.ZipFile zipFile = null;
        FileOutputStream file = null;
        try {
            zipFile = new ZipFile(zipName);
            // The trailing separator stops a sibling such as "/data/outside" from passing the
            // prefix test for "/data/out".
            String destinationCanonical = new File(destinationDirectory).getCanonicalPath() + File.separator;
            Enumeration<?> enu = zipFile.entries();
            while (enu.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) enu.nextElement();
                if (!p.matcher(zipEntry.getName()).matches()) {
                    continue;
                }
                
                String name = destinationDirectory + "/" + zipEntry.getName();
                // Entries whose resolved path falls outside the destination, such as "../x", are
                // skipped without error.
                if (!new File(name).getCanonicalPath().startsWith(destinationCanonical)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    FileUtils.makeDirs(name, 755);
                    continue;
                }
                
                File outFile = new File(name);
                // Parent folders are created because archives may list a file without a directory
                // entry for its folder.
                FileUtils.makeDirs(outFile.getParent(), 755);
                file = SentryFileOutputStream.Factory.create(new FileOutputStream(outFile), outFile);
                InputStream is = zipFile.getInputStream(zipEntry);
                copyStream(is, file);
                is.close();
                // Forces the written bytes to storage before close, so a finished file is on disk
                // once unzip moves on.
                file.getFD().sync();
                file.close();
            }
            Log.v("ZipUtils", "ZipUtils.unzip() Done to unzip file " + zipName);
        } catch (Exception e) {
            SentryLogcatAdapter.e("ZipUtils", "ZipUtils.unzip() Failed to unzip file " + zipName, e);
            return -1;
        } finally {
            if (null!=zipFile) {
                try {
                    zipFile.close();
                } catch (Exception e) {
                }
            }

            if (null!=file) {
                try {
                    file.close();
                } catch (Exception e) {
                }
            }
        }

        Log.d("ZipUtils", "ZipUtils.unzip() costTime="+(System.currentTimeMillis()-start)+"ms. Done to unzip file " + zipName);
        return 0;
    }
}
