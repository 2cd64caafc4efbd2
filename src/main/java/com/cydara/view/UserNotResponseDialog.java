/*
 * Counts down on screen from 120 seconds and finishes the host activity when the count runs out,
 * unless a key is released first. A handler message is posted once a second; each message redraws
 * the text, with the remaining seconds highlighted, and posts the next message. onCreateView
 * starts the chain. A released key dismisses the dialog and calls the activity's onKeyD. Stopping
 * dismisses the dialog, and destroying it removes any pending message so the chain ends.
 */
package com.cydara.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class UserNotResponseDialog extends DialogFragment {
    private View dialogView;
    private TextView tipsText;

    /**
     * Seconds still to show; it is decremented after each redraw.
     */
    private int countdown = 120;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 1: {
                    String tips = "即将在 " + countdown + " 秒后关闭直播";
                    SpannableString showTips = new SpannableString(tips);
                    // highlight the remaining seconds
                    showTips.setSpan(new ForegroundColorSpan(0xFFFEAA00), 4, tips.length() - 11 + 4,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    tipsText.setText(showTips);

                    // The first message redraws 120 before decrementing. The activity finishes
                    // after 0 has been shown, when countdown drops to -1.
                    if (--countdown < 0) {
                        getActivity().finish();
                    } else {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
                }

                default:
                    break;
            }
            return true;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ExitDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is cached, so a second onCreateView on the same instance reuses it and does not
        // start a second message chain.
        if (dialogView == null) {
            dialogView = inflater.inflate(R.layout.fragment_user_not_response_dialog, null);
            tipsText = (TextView) dialogView.findViewById(R.id.textTips);
            String tips = "即将在 120 秒后关闭直播";
            SpannableString showTips = new SpannableString(tips);
            // highlight the remaining seconds
            showTips.setSpan(new ForegroundColorSpan(0xFFFEAA00), 4, 7, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            tipsText.setText(showTips);

            handler.sendEmptyMessageDelayed(1, 1000);
        }

        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // any released key closes the dialog
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    // The activity is read before dismissing the dialog and is checked for null
                    // before onKeyD is called.
                    FragmentActivity activity = getActivity();
                    dismissAllowingStateLoss();

                    if (activity != null && activity instanceof MainActivity) {
                        ((MainActivity) activity).onKeyD();
                    }
                }

                // Every key event is consumed, including key-down events, which do nothing.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        int width = (int) getResources().getDimension(R.dimen.x543);
        int height = (int) getResources().getDimension(R.dimen.y316);

        // Sized in onResume, after the dialog window exists, using the x543 and y316 dimensions.
        getDialog().getWindow().setLayout(width, height);
    }

    @Override
    public void onStop() {
        super.onStop();
        dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the pending countdown message, so it cannot finish the activity after the dialog
        // is gone.
        handler.removeMessages(1);
    }

}
