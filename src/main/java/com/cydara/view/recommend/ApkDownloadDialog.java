/*
 * Shows a small overlay that cannot take focus or touches, in the bottom-right corner of the
 * activity window, with the recommended app's icon and a progress bar, while the app's APK
 * downloads into the cache directory. show() adds the overlay and then starts the download. The
 * download callback drives the progress bar, then launches the system installer on success or
 * shows a toast on failure, and both paths end in dismiss(). setVideo must be called before
 * show(), because inflating the view and starting the download both read the video.
 */
package com.cydara.view.recommend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import androidx.core.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.seldanix.process_utils.DiskIOUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.METVLog;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.tv.R;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqProgressCallBack;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class ApkDownloadDialog {
  /**
   * Static, so it is shared by every instance: while any overlay is up, show() on any instance
   * returns without doing anything.
   */
  private static boolean showing;
  private RecommendVideo video;
  private ImageView appIconView;
  private ProgressBar progressBar;
  private Activity activity;
  private String apkName;
  private View dialogView;
  private String fromPage;

  public ApkDownloadDialog(Activity activity) {
    this.activity = activity;

  }

  /**
   * Inflated without a parent because the view is added straight to the WindowManager. The icon is
   * loaded through the application context, so Glide does not tie the request to the activity's
   * lifecycle.
   */
  public View inflateView(LayoutInflater inflater) {
    //构建弹窗
    View dialogView = inflater.inflate(R.layout.dialog_exit_download2, null);
    appIconView = (ImageView) dialogView.findViewById(R.id.iv_appname);
    progressBar = (ProgressBar) dialogView.findViewById(R.id.pb_exit_download_bar);
    Glide.with(dialogView.getContext().getApplicationContext())
            .load(video.getIcon())
            .into(appIconView);
    return dialogView;
  }

  public void setVideo(RecommendVideo video) {
    this.video = video;
  }

  public void setFromPage(String fromPage) {
    this.fromPage = fromPage;
  }

  public void startDownload() {
    // Logged before the request starts, so the event is recorded even if the download later fails.
    METVLog.logDownload(activity.getApplicationContext(), video.getSource().getPackageName(), fromPage);
    //下载应用
    OkHttpUtil.download(video.getDownloadUrl(),
            new File(activity.getCacheDir().getPath(),
            apkName + ".apk"),
            new ReqProgressCallBack() {
              @Override
              public void onSuccess(Object o) {
                installApk((File) o);
              }

              @Override
              public void onProgress(long total, long current) {
                // The callback can arrive after dismiss() has cleared the views, so the update is
                // skipped then.
                if (progressBar != null) {
                  // Byte counts are divided by 1000 to fit an int. For a 50,000,000-byte file at
                  // 12,500,000 bytes, max is 50000 and progress is 12500, a quarter of the bar.
                  progressBar.setMax((int) (total / 1000));
                  progressBar.setProgress((int) (current / 1000));
                }
              }

              public void installApk(File file) {
                try {
                  //让安装程序可以读取文件目录
                  DiskIOUtils.chmod(file.getParentFile(), 0755);
                  DiskIOUtils.chmod(file, 0644);
                  Intent installIntent = new Intent(Intent.ACTION_VIEW);
                  installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                  } else {
                    installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                  }
                  try {
                    activity.startActivity(installIntent);

                    // Runs only if startActivity did not throw, and records only that the
                    // installer was launched.
                    METVLog.logInstall(video.getSource().getPackageName(), fromPage);
                  } catch (Exception e) {
                    e.printStackTrace();
                    CrashReport.postCatchedException(e);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
                dismiss();
              }

              @Override
              public void onFail(Exception e) {
                e.printStackTrace();
                dismiss();
                Toast.makeText(activity, "下载失败！", Toast.LENGTH_SHORT).show();
              }
            });
  }

  public void dismiss() {
    if (showing) {
      showing = false;
      WindowManager windowManager = activity.getWindowManager();
      windowManager.removeView(dialogView);
      clearViews();
    }
  }

  public void show() {
    if (!showing) {
      showing = true;
      dialogView = inflateView(LayoutInflater.from(activity));
      WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
      // The overlay takes neither key focus nor touches, so input keeps going to the activity
      // underneath.
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
              WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
      layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
      layoutParams.height = activity.getResources().getDimensionPixelSize(R.dimen.y125);
      layoutParams.width = activity.getResources().getDimensionPixelSize(R.dimen.x309);
      layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
      layoutParams.format = PixelFormat.RGBA_8888;
      layoutParams.x = 20;
      layoutParams.y = 20;
      activity.getWindowManager().addView(dialogView, layoutParams);

      startDownload();
    }
  }

  public void clearViews() {
    appIconView = null;
    progressBar = null;
    dialogView = null;
  }


}
