/*
 * Static helpers for Android local storage: measuring used and free space, listing subfolders,
 * reading and writing text and bitmaps, copying, deleting, unzipping and finding a writable USB or
 * sdcard mount. Many methods log and return 0, null or false on a null argument or an IOException
 * rather than throwing, so callers must check return values. isFileExist guards getUsedSize and
 * getFreeSpace; createDir and deleteFileOrDir together make up isWriteable, which
 * getExternalUSBFolder uses to choose a mount. unZipFile passes every entry name through
 * resolveZipEntry before writing anything for it, and the only shared state is the TAG constant.
 */
package cn.seldanix.process_utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.instrumentation.file.SentryFileInputStream;
import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DiskIOUtils {
    public static final String TAG = "DiskIOUtils";

    /**
     * Plain holder filled by getFolderList: fullPath holds the absolute path and folderName only
     * the last path element.
     */
    public static class FolderInfo{
        public String fullPath;
        public String folderName;
    }

    /**
     * A null path is logged and gives 0 instead of an exception; otherwise the File overload does
     * the work.
     */
    public static long getFolderSize(String folderPath) {
        if (folderPath == null) {
            Log.i(TAG, "getFolderSize(String): parameter is null");
            return 0;
        }
        File file = new File(folderPath);
        return getFolderSize(file);
    }

    /**
     * Recursive sum in which regular files add their length and every other entry is descended
     * into. Passing a regular file or a missing path makes listFiles return null, so the result is
     * 0. Example: a folder holding a.txt of 100 bytes and sub/ holding b.bin of 50 bytes gives 100
     * + 50 = 150. Because there is no isSymlink check here, a linked directory is counted through
     * its target.
     */
    public static long getFolderSize(File file){
        if (file == null) {
            Log.i(TAG, "getFolderSize(File): parameter is null");
            return 0;
        }

        long size = 0;
        File[] fileList = file.listFiles();
        if (fileList != null && fileList.length > 0) {
            for (File subFile : fileList) {
                if (subFile.isFile()) {
                    size += subFile.length();
                } else {
                    size = size + getFolderSize(subFile);
                }
            }
        }

        return size;
    }

    /**
     * A regular file gives its own length; anything else gives the recursive folder total. A null
     * or missing path returns 0 after logging, so 0 does not tell an absent path from an empty
     * one.
     */
    public static long getUsedSize(String path){
        if (path == null) {
            Log.i(TAG, "getUsedSize(): parameter is null");
            return 0;
        }
        if (!isFileExist(path)) {
            Log.i(TAG, "getUsedSize(): path is not existed path=" + path);
            return 0;
        }
        File file = new File(path);
        if(file.isFile()){
            return file.length();
        } else {
            return getFolderSize(file);
        }
    }

    /**
     * The Long getters used below exist only from API 18, so the SDK_INT branch keeps older
     * devices on the int getters.
     */
    @SuppressLint("NewApi")
    public static long getFreeSpace(String path) {
        if (path == null) {
            Log.i(TAG, "getFreeSpace(): parameter is null");
            return 0;
        }
        if (!isFileExist(path)) {
            Log.i(TAG, "getFreeSpace(): path is not existed path=" + path);
            return 0;
        }

        StatFs sf = new StatFs(path);
        double freeBytes;
        // The product is taken in double so the int getters cannot overflow: 1,000,000 available
        // blocks of 4096 bytes is 4,096,000,000, which is past Integer.MAX_VALUE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeBytes = ((double)sf.getAvailableBlocks() * (double)sf.getBlockSize());
        } else {
            freeBytes = ((double)sf.getAvailableBlocksLong() * (double)sf.getBlockSizeLong());
        }

        return (long)freeBytes;
    }

    /**
     * Returns only the immediate children that are not regular files, without recursion, in
     * whatever order listFiles gives.
     */
    public static List<FolderInfo> getFolderList(String path) {
        if (path == null) {
            Log.i(TAG, "getFolderList(): parameter is null");
            return null;
        }

        List<FolderInfo> list = new ArrayList<FolderInfo>();
        File rootFile = new File(path);
        File[] fileList = rootFile.listFiles();
        // listFiles returns null for a missing path or a non-directory, which gives an
        // empty list here; only a null argument returns null.
        if (fileList == null) {
            return list;
        }
        for (File file : fileList) {
            if (!file.isFile()) {
                Log.i(TAG, "getFolderList(): dir name=" + file.getName());

                FolderInfo info = new FolderInfo();
                info.fullPath = file.getAbsolutePath();
                info.folderName = file.getName();
                list.add(info);
            } else {
                Log.i(TAG, "getFolderList(): file name=" + file.getName());
            }
        }

        return list;
    }

    /**
     * Looks up android.os.FileUtils.setPermissions by reflection and returns its result; when the
     * method can't be found it runs the chmod command and returns that process's exit status.
     * Class.forName sits outside the try, so a missing class throws ClassNotFoundException to the
     * caller.
     */
    public static int chmod(File path, int mode) throws IOException, ClassNotFoundException,
            IllegalAccessException, InterruptedException, InvocationTargetException {
        Class fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions = null;
        try {
            setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class,
                    int.class);
        } catch (Exception e) {
            // fall back to the chmod command below
        }
        if (setPermissions != null) {
            return (Integer)setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
        }
        else {
            // The mode is written in octal with a leading zero: decimal 493 becomes "0755".
            String[] args = {"chmod", "0" + Integer.toOctalString(mode), path.getAbsolutePath()};
            return Runtime.getRuntime().exec(args).waitFor();
        }
    }


    /**
     * Overwrites the file with the string's bytes in the platform default charset, and syncs the
     * descriptor so the data reaches storage before true is returned. Only IOException is caught,
     * so a null data argument throws NullPointerException to the caller.
     */
    public static boolean saveStringToFile(String fileName, String data){
        FileOutputStream fos = null;

        try {
            File f = new File(fileName);
            if(f.exists()==false){
                f.createNewFile();
            }

            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(f), f);
            fos.write(data.getBytes());
            fos.getFD().sync();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "saveStringToFile err: ", e);
        } finally {
            try {
                if(fos != null){
                    fos.close();
                }
            } catch (IOException ignored) {

            }
        }

        return false;
    }

    /**
     * Concatenates lines with no separator, so an asset holding "a\nb" gives "ab". Any exception,
     * including a missing asset, returns null. The default charset is used for decoding.
     */
    public static String getFromAssets(Context context, String fileName) {
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        try {
            inputReader = new InputStreamReader(context.getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                result += line;
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Unable to close file reader.", e);
            }
        }
    }

    /**
     * Writes the bitmap as PNG, which is lossless, so the quality value of 100 has no effect on
     * the output. Flush and sync run only when compress reports success. createNewFile sits
     * outside the try, so its IOException, for example when the parent folder is missing, reaches
     * the caller.
     */
    public static void saveBitmap(String path, Bitmap bitmap) throws IOException{
        File f = new File(path);
        if(f.exists() == false){
            f.createNewFile();
        }

        FileOutputStream fos = null;
        try {
            fos = SentryFileOutputStream.Factory.create(new FileOutputStream(f), f);
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                fos.flush();
                fos.getFD().sync();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "saveBitmap(): err1: ", e);
        } catch (IOException e) {
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "saveBitmap(): err2: ", e);
        }
    }

    /**
     * Returns 2 if the application context's AssetManager can open the file, 1 if only the given
     * context's can, and 0 if neither can. Each opened stream is closed at once, since only
     * whether the open succeeds matters.
     */
    public static int locateAssetPosition(Context context, String file_name){
        boolean isAssetExist = false;
        try {
            context.getApplicationContext().getAssets().open(file_name).close();
            isAssetExist = true;
        }catch (Exception e1){
            isAssetExist = false;
        }
        if(isAssetExist)
            return 2;

        try {
            context.getAssets().open(file_name).close();
            isAssetExist = true;
        }catch (Exception e2){
            isAssetExist = false;
        }
        if(isAssetExist)
            return 1;

        return 0;
    }

    /**
     * Lists only the direct children of path within assets and compares each with the trimmed
     * fileName, case-sensitively, so " a.txt " matches an asset named "a.txt".
     */
    public static boolean isAssetFileExists(Context context, String path, String fileName) {
        AssetManager assets = context.getAssets();
        String[] fileNames = null;

        try {
            fileNames = assets.list(path);
            for (int i = 0; i < fileNames.length; i++) {
                if (fileNames[i].equals(fileName.trim())) {
                    return true;
                }
            }
        } catch (IOException e){
            e.printStackTrace();
            SentryLogcatAdapter.e(TAG, "filename:"+fileName+" not exist!", e);
            return false;
        }
        SentryLogcatAdapter.d(TAG, "filename:"+fileName+" not exist!");
        return false;
    }

    /**
     * length() is 0 both for an empty file and for a missing one, so both return null before
     * anything is opened.
     */
    public static String getStringFromFile(Context context, String fullName){
        File file = new File(fullName);
        if (file.length() == 0) {
            return null;
        }

        BufferedReader bufReader = null;
        InputStreamReader inputReader = null;

        // Decodes as UTF-8 and appends a space after every line, so "a\nb" becomes "a b " with a
        // trailing space. Any exception gives null.
        try {
            inputReader = new InputStreamReader(SentryFileInputStream.Factory.create(new FileInputStream(file),file), "UTF-8");
            bufReader = new BufferedReader(inputReader);
            String line = "";
            String result = "";
            while ((line = bufReader.readLine()) != null) {
                result += line+" ";
            }
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (inputReader != null) {
                    inputReader.close();
                }
            } catch (IOException e) {
                SentryLogcatAdapter.e(TAG, "Unable to close file reader.", e);
            }
        }
    }

    /**
     * The parent is canonicalized first so that links higher up the path are ignored; the
     * canonical and absolute forms of the file then differ only when its last element resolves
     * elsewhere. A path with no parent is compared as it stands. An IOException gives false.
     */
    public static boolean isSymlink(File file) {
        boolean ret;
        try {
            File absFile;
            if (file.getParent() == null) {
                absFile = file;
            } else {
                File canonicalDir = file.getParentFile().getCanonicalFile();
                absFile = new File(canonicalDir, file.getName());
            }

            ret = !absFile.getCanonicalFile().equals(absFile.getAbsoluteFile());

        } catch (IOException e) {
            SentryLogcatAdapter.d(TAG, "isSymlink IOException");
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }
    /**
     * Deletes depth-first, because File.delete fails on a directory that is not empty. A symlinked
     * directory is removed as a link without descending, so its target's contents are left in
     * place. Any exception, such as list() returning null, is swallowed after logging, which can
     * leave a tree partly deleted.
     */
    public static void deleteFileOrDir(String strPath) {
        if (strPath == null) {
            Log.i(TAG, "deleteFileOrDir(): parameter is null");
            return;
        }
        File file = new File(strPath);
        try {
            if (file.isDirectory() && !isSymlink(file)) {
                for (String s: file.list()) {
                    String filePath = strPath + "/" + s;
                    deleteFileOrDir(filePath);
                }
            }
            file.delete();
        } catch (Exception ex) {
            SentryLogcatAdapter.d(TAG, "deleteFileOrDir() got error");
        }
    }

    /**
     * Runs df and looks for a line containing "usb" or "sdb". If the header has "Mounted on", the
     * mount point is taken as the last space-separated field, otherwise as the first. Example:
     * with that header, "/dev/block/sda1 ... /mnt/usb_storage" gives "/mnt/usb_storage". A
     * candidate is accepted only if isWriteable passes. If none is found, a second df run takes
     * the first "sdcard" line without checking whether it is writable. The result is null when
     * nothing matches or df fails.
     */
    public static String getExternalUSBFolder() {
        String usbPath = null;
        String mountPath = null;

        try {
            Runtime runtime = Runtime.getRuntime();
            Process process = runtime.exec("df");
            InputStream inputStream = process.getInputStream();
            BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
            // When df prints nothing, titleLine is null and the contains call throws
            // NullPointerException, which the IOException handler does not catch.
            String titleLine = bf.readLine();
            boolean hasMountedOn = false;
            if (titleLine.contains("Mounted on")) {
                hasMountedOn = true;
            }
            String line;
            int strCount;
            // Each pass of the outer loop finds the next matching line. A mount that is not
            // writable starts another pass, while a writable mount or the end of output reaches
            // the break below.
            while (true) {
                while (true) {
                    line = bf.readLine();
                    Log.d(TAG, "getUSBFolder(): line = " + line);
                    if (line != null) {
                        if (line.contains("usb") || line.contains("sdb")) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                mountPath = null;
                if (line != null) {
                    // Splitting on a single space leaves empty tokens between runs of spaces, but
                    // the last token is still the final column as long as the line has no trailing
                    // space.
                    strCount = line.split(" ").length;
                    if (hasMountedOn) {
                        mountPath = line.split(" ")[strCount - 1];
                    } else {
                        mountPath = line.split(" ")[0];
                    }
                }
                if (mountPath != null && isWriteable(mountPath)){
                    usbPath = mountPath;
                } else if (mountPath != null && !isWriteable(mountPath)) {
                    // not writeable: look for the next usb/sdb mount
                    continue;
                }
                break;
            }

            // The second scan reuses hasMountedOn from the first run's header instead of reading
            // this run's header, so the header line itself is scanned as an ordinary line here.
            if (usbPath == null) {
                process = runtime.exec("df");
                inputStream = process.getInputStream();
                bf = new BufferedReader(new InputStreamReader(inputStream));
                while (true) {
                    line = bf.readLine();
                    Log.d(TAG, "getUSBFolder(): line = " + line);
                    if (line != null) {
                        if (line.contains("sdcard")) {
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (line != null) {
                    strCount = line.split(" ").length;
                    if (hasMountedOn) {
                        usbPath = line.split(" ")[strCount - 1];
                    } else {
                        usbPath = line.split(" ")[0];
                    }
                }
            }

            // bf and inputStream here belong to whichever df run was started last.
            if (inputStream != null) {
                bf.close();
                inputStream.close();
            }
        } catch (IOException e) {
            SentryLogcatAdapter.d(TAG, "getUSBFolder(): IO error");
            e.printStackTrace();
        }
        Log.d(TAG, "getUSBFolder(): usb path = " + usbPath);
        return usbPath;
    }

    /**
     * The boolean from renameTo is not used and the message is logged either way, so the caller
     * cannot tell whether the rename happened.
     */
    public static void renameFile(String fromPath, String toPath) {
        File from = new File(fromPath);
        File to = new File(toPath);
        from.renameTo(to);
        Log.i(TAG, "renameFile(): from path=" + fromPath + " to path=" + toPath);
    }

    public static boolean isSdcardExist() {
        boolean readable = false;
        boolean writable = false;

        String state = Environment.getExternalStorageState();
        Log.i(TAG, "sdcardExist state=" + state);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            readable = true;
            writable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            readable = true;
        }

        // True only for MEDIA_MOUNTED; read-only media sets just readable and so yields false.
        return (readable && writable) ? true : false;
    }

    /**
     * True for directories as well as files; a null path gives false.
     */
    public static boolean isFileExist(String path) {
        if (path == null) {
            Log.i(TAG, "isFileExist(): parameter is null");
            return false;
        }
        boolean bRet = false;
        File file = new File(path);
        if (file.exists()) {
            bRet = true;
        }
		return bRet;
    }

    /**
     * Tests write access by creating a fixed-name subdirectory under path and then deleting it.
     * Because createDir also returns true when the probe already exists, an existing probe folder
     * counts as writable and is then removed.
     */
    public static boolean isWriteable(String path){
        try{
            if (false) {
                throw (IOException) null;
            }
            String probePath = path+"/SeldaNixTestWritePermission";
            Log.i(TAG, "isWriteable(): probePath = " + probePath);
            boolean bRet = createDir(probePath);

            deleteFileOrDir(probePath);
            return bRet;
        }catch (IOException e){
            SentryLogcatAdapter.d(TAG, "isWriteable(): got IO exception");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the external storage root plus "/SeldaNix_Download/", with a trailing slash,
     * creating the folder if needed. It returns null when storage is not mounted read-write or the
     * folder can't be created.
     */
    public static String getSdcardFolder() {
        if(isSdcardExist()==false)
            return null;

        String strPath = Environment.getExternalStorageDirectory().getPath()+"/SeldaNix_Download/";
        try{
            if (false) {
                throw (IOException) null;
            }
            if(createDir(strPath)){
                return strPath;
            }else {
                return null;
            }
        }catch (IOException e){
            SentryLogcatAdapter.d(TAG, "startDownload(): IO error");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The path is fixed; nothing here checks that it exists or can be written.
     */
    public static String getLocalTmpFolder() {
        return "/data/local/tmp";
    }
	
    /**
     * Returns true whenever the path already exists, even as a regular file, because mkdirs runs
     * only when it neither exists nor is a directory. mkdirs also creates any missing parents.
     */
    public static boolean createDir(String destPath) {
        if (destPath == null) {
            Log.i(TAG, "createDir(): parameter is null");
            return false;
        }
        boolean bRet = true;
        File file = new File(destPath);
        if (!file.exists() && !file.isDirectory()) {
            Log.i(TAG, "create " + "path=" + destPath);
            bRet = file.mkdirs();
            if (bRet) {
                Log.i(TAG, "App dir created");
            } else {
                SentryLogcatAdapter.e(TAG, "Unable to create app dir!");
            }
        } else {
            Log.i(TAG, "App dir already exists");
        }
		return bRet;
    }

	public static boolean copy(String sourcePath, String destPath) {
        return copy(sourcePath, destPath, false);
    }

    /**
     * Copies in 4096-byte chunks and overwrites the destination. With bFlush the data is synced to
     * storage before closing. A missing source raises FileNotFoundException, which is an
     * IOException, so the method returns false.
     */
    public static boolean copy(String sourcePath, String destPath, boolean bFlush) {
        boolean bRet = false;

        try {
            File fSource = new File(sourcePath);
            File fDest = new File(destPath);
            FileInputStream input = SentryFileInputStream.Factory.create(new FileInputStream(fSource),fSource);
            FileOutputStream output = SentryFileOutputStream.Factory.create(new FileOutputStream(fDest),fDest);
            
            byte[] data = new byte[4096];
            int size = 0;
            while ((size = input.read(data)) > 0) {
                output.write(data, 0, size);
            }

            if (bFlush) {
                output.getFD().sync();
            }

            input.close();
            output.close();
            bRet = true;
        } catch (IOException e) {
            SentryLogcatAdapter.d(TAG, "copy(): IOException error");
        }
        return bRet;
    }

    /**
     * Entry names are appended directly to descDir, so descDir must end with a separator:
     * "/data/x/" plus "a/b.txt" gives "/data/x/a/b.txt". A name that escapes descDir makes
     * resolveZipEntry throw, which ends the extraction with false and leaves any entries already
     * written in place. Each file is synced before it is closed.
     */
    public static boolean unZipFile(String zipPath, String descDir) {

        try {
            FileInputStream fis = SentryFileInputStream.Factory.create(new FileInputStream(zipPath), zipPath);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            ZipEntry zipEntry;
            String filename;

            byte[] buffer = new byte[1024];
            int count;

            while ((zipEntry = zis.getNextEntry()) != null) {
                filename = zipEntry.getName();
                File entryFile = resolveZipEntry(descDir, filename);
                if (zipEntry.isDirectory()) {
                    entryFile.mkdirs();
                } else {
                    // Opens the same descDir + filename path that resolveZipEntry checked, after
                    // making its parent folders, which the zip may list later or not at all.
                    entryFile.getParentFile().mkdirs();
                    FileOutputStream out = SentryFileOutputStream.Factory.create(new FileOutputStream(descDir + filename), descDir + filename);
                    while ((count = zis.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.getFD().sync();
                    out.close();
                    zis.closeEntry();
                }
            }
            zis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. The separator added to the prefix
     * keeps "/d/out" from accepting "/d/outside/x". Example: descDir "/d/out/" with name "../x"
     * resolves to "/d/x", which does not start with "/d/out/", so it throws. A target equal to the
     * base itself is allowed.
     */
    private static File resolveZipEntry(String descDir, String filename) throws IOException {
        File target = new File(descDir + filename);
        String basePath = new File(descDir).getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
            throw new IOException("Zip entry outside target dir: " + filename);
        }
        return target;
    }
}
