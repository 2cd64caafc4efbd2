/*
 * Shows a small overlay in the bottom-right corner of an activity window with a recommended app's
 * name, icon and a progress bar. It downloads that app's APK into the cache directory and hands
 * the file to the system installer. The caller sets the app and position first, then calls show.
 * show inflates the view through createView, adds it to the window manager and starts download.
 * The download callback moves the progress bar, logs each outcome and ends in dismiss, which
 * removes the view and drops the view references.
 */
package com.cydara.view.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import androidx.core.content.FileProvider;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.DiskIOUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.R;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqProgressCallBack;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class DownloadDialog {
    /**
     * Static, so one flag is shared by all instances: while any dialog is showing, show on another
     * instance does nothing. show sets it and dismiss clears it, so each adds or removes the
     * window view at most once.
     */
    private static boolean showing;
    private Activity activity;
    private TextView appNameView;
    private ProgressBar progressBar;
    private RecomApp app;
    /**
     * Used three ways: as the log position, as an extra in the install broadcast, and as the APK
     * file name; a position of p gives cacheDir/p.apk.
     */
    private  String position;
    private ImageView iconView;
    /**
     * The root view added to the window manager, kept so dismiss can remove that same instance.
     */
    private View dialogView;

    public DownloadDialog(Activity context) {
        this.activity = context;

    }

    /**
     * setApp must be called first, because the name and icon URL are read here and a null app
     * throws. The layout is inflated without a parent because it is added straight to the window
     * manager. Glide loads the icon asynchronously, bound to the activity.
     */
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.dialog_exit_download, null);
        appNameView =  (TextView) view.findViewById(R.id.tv_appname);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_exit_download_bar);
        iconView = (ImageView) view.findViewById(R.id.iv_app_icon);
        appNameView.setText(app.getName());
        Glide.with(activity).load(app.getIconUrl()).into(iconView);
        return view;
    }

    public void setApp(RecomApp app) {
        this.app = app;
    }


    public void setPosition(String position) {
        this.position = position;
    }

    public void download(){
        //记录下载日志
        DistributionLog.sendPushLog(position, app.getPackageName(), "download",null);
        OkHttpUtil.download(app.getUrl(), new File(activity.getCacheDir().getPath(), position + ".apk"),
                new ReqProgressCallBack() {
                    @Override
                    public void onSuccess(Object obj) {
                        installApk((File) obj);
                    }


                    @Override
                    public void onProgress(long total, long current) {
                        // The null check covers callbacks that arrive after clearViews. Both
                        // values are divided by 1000 before the int cast so sizes above 2 GB still
                        // fit; a total of 52,430,000 bytes and a current count of 10,486,000 give
                        // a max of 52430 and a progress of 10486.
                        if (progressBar != null) {
                            progressBar.setMax((int) (total/1000));
                            progressBar.setProgress((int) (current /1000));
                        }
                    }

                    public void installApk(File apkFile) {
                        // The install log and broadcast go out before the chmod and the installer
                        // launch, so they are sent even if those steps fail.
                        DistributionLog.sendPushLog(position, app.getPackageName(), "install","download_s");

                        Intent intent = new Intent();
                        intent.setAction("ACTION.METV_Install_App");
                        intent.putExtra("timeStamp", System.currentTimeMillis());
                        intent.putExtra("package", app.getPackageName());
                        intent.putExtra("position", position);
                        activity.sendBroadcast(intent);
                        try {
                            // Java reads the leading zero as octal, so these are the Unix modes
                            // rwxr-xr-x for the cache directory and rw-r--r-- for the APK.
                            DiskIOUtils.chmod(apkFile.getParentFile(), 0755);
                            DiskIOUtils.chmod(apkFile, 0644);

                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
                                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                            } else {
                                installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd" +
                                        ".android.package-archive");
                            }
                            // If no installer can be started, the error goes to Bugly and
                            // install_f is not logged, unlike failures in the steps above.
                            try {
                                activity.startActivity(installIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                                CrashReport.postCatchedException(e);
                            }
                        } catch (Exception e) {
                            //安装失败
                            DistributionLog.sendPushLog(position, app.getPackageName(), null,"install_f");
                            e.printStackTrace();
                        }
                        // Runs whether or not the installer started, so the overlay closes after
                        // every successful download.
                        dismiss();
                    }

                    @Override
                    public void onFail(Exception e) {
                        // On a failed download: logs download_f, closes the overlay, then shows a
                        // short toast.
                        DistributionLog.sendPushLog(position, app.getPackageName(), null,"download_f");
                        e.printStackTrace();
                        dismiss();
                        Toast.makeText(activity,"下载失败！",Toast.LENGTH_SHORT).show();

                    }
                });
    }

    public void dismiss() {
        // clearViews afterwards makes later progress callbacks skip the detached views.
        if (showing) {
            showing = false;
            activity.getWindowManager().removeView(dialogView);
            clearViews();
        }
    }

    public void show() {
        if (!showing) {
            showing = true;
            dialogView = createView(LayoutInflater.from(activity));
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Not focusable and not touchable, so D-pad keys and touches still reach the activity
            // underneath.
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;

            //设置宽度和高度
            params.height = activity.getResources().getDimensionPixelSize(R.dimen.y125);
            params.width = activity.getResources().getDimensionPixelSize(R.dimen.x396);

            // With BOTTOM|RIGHT gravity, x and y are offsets from the right and bottom edges, here
            // 20 pixels each.
            params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            params.x = 20;
            params.y = 20;
            activity.getWindowManager().addView(dialogView, params);
            // The download starts only after the view is attached, so its first progress updates
            // land on a visible bar.
            download();
        }
    }

    public void clearViews() {
        // The app and position stay set.
        appNameView = null;
        iconView = null;
        progressBar = null;
        dialogView = null;
    }

}
