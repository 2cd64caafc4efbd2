/*
 * Exit confirmation dialog with a fixed image and only exit and cancel choices, because the
 * layout's download button is hidden. Exit finishes the host activity and closes the dialog, while
 * cancel only closes it.
 */
package com.cydara.view.recommend;

import android.app.Activity;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.tv.R;
import com.cydara.util.WarnLog;

public class DefaultExitDialog extends DialogFragment implements View.OnClickListener {

    private View exitButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.ExitDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_exit, null);
        ImageView ivImg = (ImageView) view.findViewById(R.id.iv_img);
        TextView tvExit = (TextView) view.findViewById(R.id.tv_exit);
        TextView tvDownLoad = (TextView) view.findViewById(R.id.tv_downLoad);
        TextView tvCancel = (TextView) view.findViewById(R.id.tv_cancel);

        exitButton = tvExit;

        tvDownLoad.setVisibility(View.GONE);

        // The exit button's left margin is zeroed, so no gap is left where the hidden download
        // button sat.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tvExit.getLayoutParams();
        layoutParams.leftMargin = 0;
        tvExit.setLayoutParams(layoutParams);

        ivImg.setImageResource(R.mipmap.default_exit);

        tvDownLoad.setOnClickListener(this);
        tvExit.setOnClickListener(this);
        tvCancel.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus goes to exit once the dialog is visible, so pressing OK on the remote confirms
        // exit by default.
        exitButton.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the view reference so the destroyed fragment no longer holds the old layout.
        exitButton = null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_exit) {
            WarnLog.onActivityResume();
            Activity activity = getActivity();
            activity.finish();
            // Dismissing with state loss allowed avoids the exception a plain dismiss throws once
            // the activity has saved its state.
            dismissAllowingStateLoss();
        } else if (v.getId() == R.id.tv_cancel) {
            dismissAllowingStateLoss();
        }
    }
}
