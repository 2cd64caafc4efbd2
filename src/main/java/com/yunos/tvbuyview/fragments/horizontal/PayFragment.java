/*
 * Shows the outcome of a QR payment once the base class reports it through showPayResult. That
 * method hides the loading layout, shows the result panel and picks texts by success, by a numeric
 * failure code or by a server message. On success, a ten-second countdown relabels the button and
 * finally clicks it. A manual click cancels the countdown, records an analytics event and
 * navigates back. The timer is a field shared by the click handler, showPayResult and
 * onDestroyView, and onCreateView must run before showPayResult because the latter uses the views
 * it looks up.
 */
package com.yunos.tvbuyview.fragments.horizontal;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.BasePayFragment;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;

public class PayFragment extends BasePayFragment {
    /**
     * Failure code that showPayResult compares against to pick the over-limit or
     * insufficient-balance message.
     */
    public static final int PAY_NEED_MORE = 56;
    private LinearLayout mLoadingLinearLayout;
    private LinearLayout zalriRiaPayResult;

    private Button btn_pay;
    private TextView tv_pay_price;
    private TextView tv_pay_name;
    private View viewPayResultBg;
    /**
     * Written by showPayResult and read by the button handler to choose between success and
     * failure navigation.
     */
    private boolean mIsSuccess;

    public static PayFragment newInstance(final Context context,
                                                  final InnerDirectAction action) {
        PayFragment fragment = new PayFragment();
        fragment.mAction = action;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void destroyView() {
    }

    @Override
    public void onDestroyView() {
        // Cancelling before teardown keeps onFinish from calling performClick on a button whose
        // view is gone.
        countTime.cancel();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.layout_horizontal_pay, container, false);
        mLoadingLinearLayout = (LinearLayout)view.findViewById(R.id.loading_layout);
        zalriRiaPayResult = (LinearLayout)view.findViewById(R.id.tv_taobao_pay_result);
        btn_pay = (Button) view.findViewById(R.id.btn_pay);
        tv_pay_price = (TextView) view.findViewById(R.id.tv_pay_price);
        tv_pay_name = (TextView) view.findViewById(R.id.tv_pay_name);
        if (mAction != null && mAction.getFloatLayerBackground() != 0) {
            viewPayResultBg = view.findViewById(R.id.view_pay_result_bg);
            viewPayResultBg.setBackgroundResource(mAction.getFloatLayerBackground());
        }
        btn_pay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the countdown so a manual press and the automatic click at the end cannot
                // both navigate.
                countTime.cancel();
                // On success the handler tries the goods list first and falls back to the detail
                // page. On failure it always returns to the detail page.
                if(mIsSuccess) {
                    UTDetailAnalyUtil.utQRPaySuccess();
                    if (!mAction.backToGoodListPage()){
                        mAction.backToGoodDetailPage();
                    }
                }else {
                    UTDetailAnalyUtil.utQRPayViewFail();
                    mAction.backToGoodDetailPage();
                }
            }
        });
        return loadViewWithAnimation(view);
    }
    /**
     * Runs for ten seconds with a tick every 500 ms and is started only on the success path of
     * showPayResult.
     */
    private CountDownTimer countTime = new CountDownTimer(10 * 1000, 500) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Adding 200 ms before integer division keeps ticks that arrive slightly early on the
            // intended second. For example, 9,850 ms left gives (200 + 9850) / 1000 = 10, and 850
            // ms gives 1.
            btn_pay.setText("知道了(" + (200 + millisUntilFinished) / 1000 + ")");
        }

        @Override
        public void onFinish() {
            // Reuses the button's handler, so the automatic finish takes the same path as a user
            // press.
            btn_pay.performClick();
        }
    };

    @Override
    protected void showPayResult(boolean paySuccess, String price, String account, int keyCode, String message) {

        // Swaps the loading indicator for the result panel and moves focus to the button, so the
        // remote's confirm key acts on it at once.
        mLoadingLinearLayout.setVisibility(View.GONE);
        zalriRiaPayResult.setVisibility(View.VISIBLE);
        btn_pay.requestFocus();
        mIsSuccess = paySuccess;
        if (mIsSuccess) {
            UTDetailAnalyUtil.utQRPaySuccess();
            // Only the part from the currency sign onward is colored; for a price of "12.00" the
            // span covers "¥12.00".
            price = "成功支付:" + "¥" + price;
            int deepPrice = mContext.getResources().getColor(R.color.colorff5500);
            SpannableString spanString = new SpannableString(price);
            ForegroundColorSpan span = new ForegroundColorSpan(deepPrice);
            spanString.setSpan(span, price.indexOf("¥"), price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tv_pay_price.setText(spanString);
            int colorWhite = mContext.getResources().getColor(R.color.colorWhite);
            account = "使用账号(" + account + ")";
            tv_pay_name.setText(account);
            tv_pay_name.setTextColor(colorWhite);
            // Only success starts the countdown; every failure case waits for the user to press
            // the button.
            countTime.start();
        } else {
            if (keyCode == PAY_NEED_MORE) {
                tv_pay_price.setText("当日购物金额超出免密支付额度或余额不足");
                tv_pay_price.setTextColor(mContext.getResources().getColor(R.color.colorWhite));

                String payInfo = "请打开【支付宝】完成付款";
                // The start is one before the first character of the app name, so the opening
                // bracket is colored too. For this text indexOf gives 4 and 6, so the span runs
                // from index 3 up to, but not including, index 7.
                int aliStart = payInfo.indexOf("支") - 1;
                int aliEnd = payInfo.indexOf("宝") + 1;
                int aliColor = mContext.getResources().getColor(R.color.color59c2f7);
                ForegroundColorSpan aliSpan = new ForegroundColorSpan(aliColor);
                SpannableString spannableString = new SpannableString(payInfo);
                spannableString.setSpan(aliSpan, aliStart, aliEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_pay_name.setText(spannableString);
                btn_pay.setText("知道了");
            } else if (keyCode == 7) {//用户地址未填写
                tv_pay_price.setText("您还没有添加收货地址");
                tv_pay_price.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                String payInfo = "打开【手机淘宝】, 进入【我的淘宝】添加 ";
                int taoBaoColor = mContext.getResources().getColor(R.color.colorff4400);
                // For this text the two spans cover indices 2–7 and 12–17, each a bracketed name
                // with both brackets. The offsets come from specific characters, so edits to the
                // text must keep those characters where they are.
                int taoBaoStart = payInfo.indexOf("手") - 1;
                int taoBaoEnd = payInfo.indexOf(",");

                int myTaoBaoStart = payInfo.indexOf("我") - 1;
                int myTaoBaoEnd = payInfo.indexOf("加") - 1;

                SpannableString spannableString = new SpannableString(payInfo);
                ForegroundColorSpan taoBaoSpan = new ForegroundColorSpan(taoBaoColor);
                spannableString.setSpan(taoBaoSpan, taoBaoStart, taoBaoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ForegroundColorSpan taoBaoSpan2 = new ForegroundColorSpan(taoBaoColor);
                spannableString.setSpan(taoBaoSpan2, myTaoBaoStart, myTaoBaoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_pay_name.setText(spannableString);
                btn_pay.setText("知道了");
            } else {
                // A non-empty server message takes priority over the generic network text.
                if (message != null && message.length() != 0) {
                    tv_pay_price.setText("支付失败");
                    tv_pay_price.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    tv_pay_name.setText(message);
                    btn_pay.setText("知道了");
                    UTDetailAnalyUtil.utQRPayViewFail();
                } else {
                    tv_pay_price.setText("网络好像有点不通畅");
                    tv_pay_price.setTextColor(mContext.getResources().getColor(R.color.colorWhite));

                    String payInfo = "请打开【手机淘宝】或【支付宝】完成付款";
                    // For this text the spans cover indices 3–8 and 10–14, each a bracketed app
                    // name with its brackets. The second span is inclusive at its start, so text
                    // inserted at index 10 would take its color.
                    int taoBaoStart = payInfo.indexOf("手") - 1;
                    int taoBaoEnd = payInfo.indexOf("或");

                    int aliStart = payInfo.indexOf("支") - 1;
                    int aliEnd = payInfo.indexOf("完");

                    int taoBaoColor = mContext.getResources().getColor(R.color.colorff4400);
                    int aliColor = mContext.getResources().getColor(R.color.color59c2f7);

                    SpannableString spannableString = new SpannableString(payInfo);
                    ForegroundColorSpan taoBaoSpan = new ForegroundColorSpan(taoBaoColor);
                    spannableString.setSpan(taoBaoSpan, taoBaoStart, taoBaoEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    ForegroundColorSpan aliSpan = new ForegroundColorSpan(aliColor);
                    spannableString.setSpan(aliSpan, aliStart, aliEnd, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    tv_pay_name.setText(spannableString);
                    btn_pay.setText("知道了");
                    UTDetailAnalyUtil.utQRPayViewFail();
                }
            }
        }

    }

}
