/*
 * Asks the user to install a downloaded update in a full-screen dialog that Back and outside
 * touches cannot cancel. The setters must be called before the view is created. onCreateView
 * copies the version name and notes into the layout, and the button's click handler later reads
 * apkPath to build an install intent. onResume resets the button label, and onStart focuses the
 * button and makes Back finish the host activity.
 */
package com.cydara.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.cydara.model.CacheData;
import com.cydara.tv.R;

import java.io.File;

public class UpdateView extends DialogFragment {
    private String versionName;
    private String content;
    private String apkPath;
    /**
     * Kept from onCreateView until onDestroy so onResume and onStart can reach the button; it is
     * null outside that span.
     */
    private TextView updateButton;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both flags are off, so only the key listener set in onStart decides what Back does.
        requireDialog().setCancelable(false);
        requireDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_update, null);
        TextView version = (TextView) view.findViewById(R.id.tv_version_update_code);
        TextView content = (TextView) view.findViewById(R.id.tv_version_update_content);
        updateButton = (TextView) view.findViewById(R.id.tv_version_update_btn);
        CacheData.getInstance().resume();
        version.setText(versionName);
        // Null notes show as empty text. Otherwise each two-character backslash-n sequence becomes
        // a real line break, so a stored a\nb shows a and b on two lines.
        if (this.content == null) {
            content.setText("");
        } else {
            content.setText(this.content.replaceAll("\\\\n", "\n"));
        }
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes at once; onResume puts back the normal label when the dialog
                // returns to the foreground.
                updateButton.setText("正在安装...");
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 24 a file URI passed to another app raises an exception. The APK is
                // therefore shared through the FileProvider whose authority is the package name
                // plus .fileprovider, with read permission granted; older releases take the plain
                // file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri u = FileProvider.getUriForFile(UpdateView.this.getContext(), updateButton.getContext().getPackageName() + ".fileprovider", new File(apkPath));
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.setDataAndType(u, "application/vnd.android.package-archive");
                } else {
                    i.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
                }
                try {
                    startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If no activity can handle the install, the error is logged and the dialog
                    // is dismissed.
                    dismiss();
                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.updateButton = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the label that the click handler changed, for example after the user backs out
        // of the installer.
        updateButton.setText(R.string.update_now);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus on the button lets a remote or D-pad press it without navigating first.
        updateButton.requestFocus();
        requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The activity finishes once per press; returning true also consumes the key-up
                // event.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        getActivity().finish();
                    }

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }
}
