package cn.seldanix.process_utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebImageCacheLoader {

    private static final String TAG = "WebImageCacheLoader";

    private class FileCache {
        public FileCache(Context context) {
            // 如果有SD卡则在SD卡中建一个UrlImagesCache目录存放缓存的图片
            // 没有SD卡就放在系统的缓存目录中
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                cache_dir_ = new File(Environment.getExternalStorageDirectory(), "UrlImagesCache");
            else
                cache_dir_ = context.getCacheDir();
            if(!cache_dir_.exists())
                cache_dir_.mkdirs();
        }
        public File getFile(String url) {
            // 将url经URL编码后作为缓存的文件名
            String filename = "url_decode_failed";
            try {
                filename = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {}
            return new File(cache_dir_, filename);
        }
        public void clear() {
            File[] files = cache_dir_.listFiles();
            if(files == null)
                return;
            for(File f : files)
                f.delete();
        }
        private File cache_dir_;
    }

    FileCache mFileCache;
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    ExecutorService mExecutorService;
    
    public static interface OnLoadCallback {
        public void onLoad(String url, Bitmap bmp);
    }
    
    private static WebImageCacheLoader sInstance = null;
    public static WebImageCacheLoader getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new WebImageCacheLoader(context);
        }
        return sInstance;
    }
    
    private WebImageCacheLoader(Context context) {
        mFileCache = new FileCache(context);
        mExecutorService = Executors.newFixedThreadPool(5);
    }
    
    public void LoadImage(String url, OnLoadCallback onload_callback) {
        queuePhoto(url, onload_callback);
    }
    
    private void queuePhoto(String url, OnLoadCallback onload_callback) {
        PhotoToLoad ptl = new PhotoToLoad(url, onload_callback);
        mExecutorService.submit(new PhotosLoader(ptl));
    }
    
    private Bitmap getBitmap(String url) {
        Bitmap bmp = null;
        if (null == url) {
            return null;
        }
        if (url.indexOf("file://") >= 0) {
            // 如果是加载本地图片
            bmp = decodeFile(new File(url.substring("file://".length())));
            return bmp;
        }
        File f = mFileCache.getFile(url);
        // 先从文件缓存中查找是否有
        Bitmap b = decodeFile(f);
        if(b != null)
            return b;
        try {
            // 最后从指定的url中下载图片
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setInstanceFollowRedirects(true);
            InputStream is = conn.getInputStream();
            OutputStream os = new FileOutputStream(f);
            try {
                CopyStream(is, os);
            } finally {
                os.close();
                is.close();
            }
            return decodeFile(f);
        } catch (Throwable ex) {
            Log.e(TAG, "getBitmap(): Get image from URL failed URL=" + url, ex);
            f.delete();
            return null;
        }
    }
    
    // decode这个图片文件，文件不存在时返回null
    private Bitmap decodeFile(File f) {
        Bitmap ret;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            ret = BitmapFactory.decodeStream(fis);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "decodeFile(): file no found, will try to download from web");
            ret = null;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException e) {}
            }
        }
        return ret;
    }
    
    public void clearCache() {
        mFileCache.clear();
    }
    
    private static void CopyStream(InputStream is, OutputStream os) {
        try {
            final int buffer_size=1024;
            byte[] bytes = new byte[buffer_size];
            for(;;) {
                int count = is.read(bytes, 0, buffer_size);
                if(count == -1)
                    break;
                os.write(bytes, 0, count);
            }
        } catch(Exception e){
            Log.e(TAG, "CopyStream(): error ", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Task for the queue
     */
    private class PhotoToLoad {
        public String url_;
        public OnLoadCallback onload_callback_;
        public PhotoToLoad(String url, OnLoadCallback on_load) {
            url_ = url;
            onload_callback_ = on_load;
        }
    }
    
    class PhotosLoader implements Runnable {
        PhotoToLoad photo_to_load_;
        PhotosLoader(PhotoToLoad photo_to_load) {
            photo_to_load_ = photo_to_load;
        }
        @Override
        public void run() {
            final Bitmap bmp = getBitmap(photo_to_load_.url_);
            // 在主线程中回调加载结果
            mMainThreadHandler.post(new Runnable() {
                public void run() {
                    photo_to_load_.onload_callback_.onLoad(photo_to_load_.url_, bmp);
                }
            });
        }
    }

}
