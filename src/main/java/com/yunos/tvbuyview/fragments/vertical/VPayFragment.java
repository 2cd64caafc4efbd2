/*
 * Shows the outcome of a payment on a vertical pop-up: a progress layout first, then a dialog
 * whose message and confirm button depend on the result passed to showPayResult. onCreateView
 * builds the views, registers the fragment with PayTaskListener and wires the confirm button.
 * showPayResult later fills the message and stores mIsSuccess, which the click handler reads to
 * choose where mAction navigates. On success a ten-second countdown relabels the button and clicks
 * it itself when it ends. The click handler and destroyView both cancel that countdown.
 */
package com.yunos.tvbuyview.fragments.vertical;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yunos.tv.app.widget.focus.FocusPositionManager;
import com.cydara.tv.R;
import com.yunos.tvbuyview.alipay.PayTaskListener;
import com.yunos.tvbuyview.fragments.BasePayFragment;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;
import com.yunos.tvbuyview.widget.FocusButton;
import com.yunos.tvbuyview.widget.StrokeFocusDrawable;

public class VPayFragment extends BasePayFragment {
    private FocusButton mConfirmButton;

    private LinearLayout progressLayout;
    private LinearLayout dialogLayout;
    private TextView msgContainer;

    /**
     * Set by showPayResult and read by the confirm click; it is false until a result arrives, so a
     * click before then takes the failure path.
     */
    private boolean mIsSuccess;

    private FocusPositionManager popUpView;

    /**
     * Puts the context and navigation callback straight into the inherited fields; both must be
     * set before onCreateView, which uses them.
     */
    public static VPayFragment newInstance(Context mContext,
                                           InnerDirectAction mAction) {
        VPayFragment fragment = new VPayFragment();
        fragment.mAction = mAction;
        fragment.mContext = mContext;

        return fragment;
    }

    /**
     * Runs for ten seconds, ticking every half second, and is started only on a successful result.
     * The label adds 200 ms before integer division: 9990 ms left gives 10190/1000 = 10, and 490
     * ms left gives 690/1000 = 0.
     */
    private CountDownTimer countTime = new CountDownTimer(10000, 500) {
        @Override
        public void onTick(long millisUntilFinished) {
            mConfirmButton.setText("知道了" + "(" + (millisUntilFinished + 200)
                    / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Runs the same click handler as a manual press, so a timeout navigates exactly as the
            // user's own press would.
            mConfirmButton.performClick();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mRootView = inflater.inflate(R.layout.layout_vertical_pay, container, false);
        // Registers this fragment with PayTaskListener for QR payment events.
        PayTaskListener.registerQRListener(this);


        mConfirmButton = (FocusButton) mRootView.findViewById(R.id.confirm_button);
        popUpView = (FocusPositionManager) mRootView.findViewById(R.id.popup);
        popUpView.setSelector(new StrokeFocusDrawable(Color.WHITE, mContext.getResources().getDimensionPixelSize(R.dimen
                .dp_2), mContext.getResources().getDimensionPixelSize(R.dimen.dp_5), 0));
        progressLayout = (LinearLayout) mRootView.findViewById(R.id.progresslayout);
        dialogLayout = (LinearLayout) mRootView.findViewById(R.id.dialog_layout);
        msgContainer = (TextView) mRootView.findViewById(R.id.msgContainer);

        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSuccess) {
                    UTDetailAnalyUtil.utQRPaySuccess();
                    // Tries the goods list first and falls back to the detail page only when
                    // backToGoodListPage returns false.
                    if (!mAction.backToGoodListPage()) {
                        mAction.backToGoodDetailPage();
                    }
                } else {
                    UTDetailAnalyUtil.utQRPayViewFail();
                    mAction.backToGoodDetailPage();
                }
                // Stops the countdown so that a manual press is not followed later by a second,
                // automatic click.
                countTime.cancel();
            }
        });

        ((FrameLayout.LayoutParams) popUpView.getLayoutParams()).width = mAction.getDisplayPixel();

        // Starts in the waiting state: the progress layout is shown and the dialog stays hidden
        // until showPayResult swaps them.
        popUpView.setVisibility(View.VISIBLE);
        dialogLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);

        popUpView.requestFocus();

        UTDetailAnalyUtil.utAddressLogin();
        return loadViewWithAnimation(mRootView);
    }

    @Override
    public void destroyView() {
        // Cancelling here keeps a running countdown from calling performClick on a button whose
        // view has been destroyed.
        countTime.cancel();
    }

    @Override
    protected void showPayResult(boolean isSuccess, String curPrice, String alipayAccountName, int resultStatus, String resultInfo) {
        dialogLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        // Moves focus onto the confirm button as soon as the dialog appears, so a single press
        // dismisses it.
        popUpView.requestFocus(mConfirmButton, View.FOCUS_DOWN);
        mIsSuccess = isSuccess;
        if (mIsSuccess) {
            String text = "成功支付:¥" + curPrice + "\n" + "使用账号(" + alipayAccountName + ")";

            int colorpay = mContext.getResources().getColor(R.color.colorff5500);
            SpannableString style = new SpannableString(text);
            // Colors from the ¥ sign up to, but not including, the newline, so with curPrice
            // "12.50" exactly "¥12.50" is highlighted.
            style.setSpan(new ForegroundColorSpan(colorpay), text.indexOf("¥"), text.indexOf("\n"), Spannable
                    .SPAN_INCLUSIVE_EXCLUSIVE);
            msgContainer.setText(style);
            countTime.start();
            UTDetailAnalyUtil.utQRPaySuccess();
        } else {
            // Status codes are tested before resultInfo, so 56, 59 and 7 show their fixed text
            // even when resultInfo is non-empty. No failure branch starts the countdown, so on
            // failure the user must press the button.
            if (resultStatus == 56) { //额度超出
                String mStr = "当日购物金额已超出免密额度\n或账号余额不足\n请打开【支付宝】完成付款";
                int star = mStr.indexOf("【");
                int end = mStr.indexOf("】");

                int colorpay = mContext.getResources().getColor(R.color.color59c2f7);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorpay);
                SpannableString spanString = new SpannableString(mStr);
                // The span runs from the index of the opening bracket to the index of the closing
                // one with an exclusive end, so it colors the opening bracket and the name inside
                // it. The INCLUSIVE flags only govern text inserted later at those edges.
                spanString.setSpan(colorSpan, star, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgContainer.setText(spanString);
                mConfirmButton.setText("知道了");
                UTDetailAnalyUtil.utQRPayViewOver();

            } else if (resultStatus == 59) { //额度超出
                String mStr = "当日购物金额已超出免密额度\n或账号余额不足\n请打开【支付宝】完成付款";
                int star = mStr.indexOf("【");
                int end = mStr.indexOf("】");

                int colorpay = mContext.getResources().getColor(R.color.color59c2f7);
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorpay);
                SpannableString spanString = new SpannableString(mStr);
                spanString.setSpan(colorSpan, star, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgContainer.setText(spanString);
                mConfirmButton.setText("知道了");
                UTDetailAnalyUtil.utQRPayViewOver();

            } else if (resultStatus == 7) {
                String mStr = "您还没有添加收货地址\n打开【手机淘宝】进行添加 ";
                int star = mStr.indexOf("【");
                int end = mStr.indexOf("】");

                // Uses a literal opaque ARGB color rather than a color resource.
                int colorpay = 0xFFFF5500;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorpay);
                SpannableString spanString = new SpannableString(mStr);
                spanString.setSpan(colorSpan, star, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgContainer.setText(spanString);
                mConfirmButton.setText("知道了");
                UTDetailAnalyUtil.utQRPayViewFail();
            } else if (resultInfo != null && resultInfo.length() != 0) {
                msgContainer.setText(resultInfo);
                mConfirmButton.setText("知道了");
                UTDetailAnalyUtil.utQRPayViewFail();
            } else {

                String mStr = "网络不通畅哦\n 请打开【手机淘宝】完成付款";
                int star = mStr.indexOf("【");
                int end = mStr.indexOf("】");

                int colorpay = 0xFFFF5500;
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorpay);
                SpannableString spanString = new SpannableString(mStr);
                spanString.setSpan(colorSpan, star, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                msgContainer.setText(spanString);
                mConfirmButton.setText("知道了");
                UTDetailAnalyUtil.utQRPayViewFail();
            }
        }
    }
}
