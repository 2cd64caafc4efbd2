/*
 * Shows an available update's version and notes, and on a button press stops playback and hands a
 * downloaded APK to the system package installer. The caller must set the version code and content
 * before the view is created, because onCreateView only reads the stored fields. The APK path must
 * be set before the button is pressed.
 */
package com.cydara.view.menu;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.core.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class VersionUpdateFragment extends Fragment {
  private String versionCode;
  private String content;
  private String apkPath;
  
  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_version_update, null);
    
    // The transparent style drops the layout background; setBackground exists from API 16, and
    // older versions use the deprecated setBackgroundDrawable.
    if (METV.isTransparentStyle()) {
      if (Build.VERSION.SDK_INT >= 16) {
        view.setBackground(null);
      } else {
        // noinspection deprecation
        view.setBackgroundDrawable(null);
      }
    }
    
    final TextView tvVersionCode = (TextView)view.findViewById(R.id.tv_version_update_code);
    final TextView tvContent = (TextView)view.findViewById(R.id.tv_version_update_content);
    final TextView tvBtn = (TextView)view.findViewById(R.id.tv_version_update_btn);
    
    tvVersionCode.setText(versionCode);
    tvContent.setText(content);
  
    tvBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Playback is stopped and the source released before the installer starts. After that, the
        // channel controller is set to mode 0 and the current overlay view is cleared.
        final MainActivity activity = (MainActivity)getActivity();
        activity.getLivePlayer().stop();
        activity.getSourceController().releaseSource();
        installApk();
        activity.getChannelController().setMode(0);
        activity.clearCurrentSeldanixView();
      }
    });
    // Focus is requested in a posted runnable so it runs after the view is attached, which lets
    // the remote's center key press the button at once.
    tvBtn.post(new Runnable() {
      @Override
      public void run() {
        tvBtn.requestFocus();
      }
    });
    
    return view;
  }
  
  public void setContent(final String content) {
    this.content = content;
  }
  
  public void setVersionCode(final String versionCode) {
    this.versionCode = versionCode;
  }
  
  public void installApk() {
    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      final Uri contentUri = FileProvider.getUriForFile(getContext(), "com.cydara.tv.fileprovider", new File(apkPath));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
    } else {
      intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
    }
    // A failure to start the installer is logged and reported instead of crashing the app.
    try {
      startActivity(intent);
    } catch (final Exception e) {
      e.printStackTrace();
      CrashReport.postCatchedException(e);
    }
  }
  
  public void setApkPath(final String apkPath) {
    this.apkPath = apkPath;
  }
}
