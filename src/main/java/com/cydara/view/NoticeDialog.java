/*
 * Shows one full-screen image in a frameless dialog and closes it on the first key or touch.
 * onCreateView builds a bare View with the image as its background instead of inflating a layout.
 * The view itself listens for touches, and onStart registers this fragment as the dialog's key
 * listener through requireDialog().
 */
package com.cydara.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.cydara.tv.R;

/**
 * Full-screen notice image; any key or touch on it calls dismiss().
 */
public class NoticeDialog extends DialogFragment implements View.OnTouchListener, DialogInterface.OnKeyListener {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullDialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("NoticeDialog", "onCreateView: ");
        View view = new View(getContext());
        // With no content of its own, the view gets its size only from these minimums, taken from
        // the y720 and x1280 dimension resources.
        view.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.y720));
        view.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.x1280));
        view.setBackgroundResource(R.mipmap.notis);
        view.setOnTouchListener(this);

        return view;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        dismiss();
        // Returning false lets the key or touch go on to default handling after dismiss() has
        // been called.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = requireDialog();
        dialog.setOnKeyListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch event of any action, normally ACTION_DOWN, already dismisses the dialog.
        dismiss();
        return false;
    }
}
