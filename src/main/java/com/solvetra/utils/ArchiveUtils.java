package com.solvetra.utils;

import android.util.Log;

import com.solvetra.jsview.common_tools.FileUtils;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

/**
 * Unpacks a core package: a tar (plain or compressed, e.g. .tar.gz) or a zip, told apart by their
 * content.
 */
public class ArchiveUtils {

    /**
     * Entries whose name does not match subPathRegex (null: all) are skipped.
     * @return 0 on success, -1 on failure
     */
    public static int extract(String archive, String destDir, String subPathRegex) {
        Pattern p = Pattern.compile(subPathRegex == null ? ".*" : subPathRegex);
        try (InputStream file = new BufferedInputStream(new FileInputStream(archive))) {
            InputStream data = file;
            try {
                data = new BufferedInputStream(new CompressorStreamFactory().createCompressorInputStream(file));
            } catch (CompressorException notCompressed) {
                // a plain tar or a zip
            }
            ArchiveInputStream in = new ArchiveStreamFactory().createArchiveInputStream(data);
            ArchiveEntry entry;
            String base = new File(destDir).getCanonicalPath();
            while ((entry = in.getNextEntry()) != null) {
                if (!p.matcher(entry.getName()).matches()) {
                    continue;
                }
                File out = new File(destDir, entry.getName());
                String path = out.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    FileUtils.makeDirs(out.getPath());
                } else {
                    FileUtils.makeDirs(out.getParent());
                    FileUtils.copyStream(in, out, true);
                }
            }
            return 0;
        } catch (Exception e) {
            Log.e("ArchiveUtils", "Failed to extract " + archive, e);
            return -1;
        }
    }
}
