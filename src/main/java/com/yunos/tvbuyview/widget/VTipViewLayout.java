/*
 * Shows a timed tip inside a given FrameLayout. show attaches the view, picks an icon and message
 * from the what code, and starts a two-second CountLoginTimer. The timer's onFinish calls hide,
 * which detaches the view and drops the timer. While the view is still attached, further show
 * calls do nothing, so a tip is not restarted or given new text until it has hidden.
 */
package com.yunos.tvbuyview.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.util.TvBuyLog;

public class VTipViewLayout extends RelativeLayout {

    private Context context;
    private CountLoginTimer countTimer;

    private ImageView imageView;
    private TextView textView;
    private RelativeLayout rlPopTip;

    /**
     * Tip lifetime in milliseconds; the one-second tick interval is used only for logging.
     */
    private static final int countTime = 2 * 1000;

    private static String TAG = VTipViewLayout.class.getName();

    public VTipViewLayout(Context context) {
        this(context, null);
    }

    public VTipViewLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VTipViewLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        assert inflater != null;
        inflater.inflate(R.layout.pop_floating_layer, this, true);

        textView = (TextView) findViewById(R.id.tv_pop_tip);
        textView.setTextColor(context.getResources().getColor(R.color.colorWhite));

        imageView = (ImageView) findViewById(R.id.iv_pop_addbag);

        rlPopTip = (RelativeLayout) findViewById(R.id.rl_pop_tip);
    }

    /**
     * innerDirectAction supplies the tip's pixel width, and itemRoot receives the view at
     * wrap-content width and full height.
     */
    public void show(FrameLayout itemRoot, int what, String morePrompt, InnerDirectAction innerDirectAction) {
        // Being attached is what marks a tip as showing; hide clears that state by removing the
        // view.
        if (getParent() == null) {
            itemRoot.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            //根据像素设置宽度
            rlPopTip.getLayoutParams().width = innerDirectAction.getDisplayPixel();

            // Code 7 only hides the icon, and codes without a case change nothing, so the text
            // from the previous tip remains unless morePrompt supplies new text.
            switch (what) {
                case 57: {//弹出登录
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.tvtao_icon_user_auth);
                    if (!TextUtils.isEmpty(morePrompt)) {
                        textView.setText(morePrompt);
                    }
                    else {
                        textView.setText(context.getResources().getString(R.string.user_login));
                    }
                    break;
                }

                case 7: {//弹出选择商品属性
                    imageView.setVisibility(View.INVISIBLE);
                    break;
                }

                case 8: {//弹出地址选择
                    imageView.setVisibility(View.INVISIBLE);
                    String str = context.getResources().getString(R.string.no_address);
                    int color = context.getResources().getColor(R.color.colorff5500);
                    SpannableString toSelect = new SpannableString(str);

                    // The accent colour covers the text from the opening bracket up to, but not
                    // including, the closing bracket.
                    int startIndex = str.indexOf("【");
                    int endIndex = str.indexOf("】");

                    toSelect.setSpan(new ForegroundColorSpan(color), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textView.setText(toSelect);
                    break;
                }
                case 54: {//没有选中商品属性
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setText(context.getResources().getString(R.string.select_complete_info));
                    break;
                }
                case 53: {//关闭加入购物车弹出，弹出添加购物车失败提示
                    imageView.setVisibility(View.INVISIBLE);
                    textView.setText(context.getResources().getString(R.string.sku_add_bag_fail));
                    break;
                }
                case 52: {//关闭加入购物车弹出，弹出添加购物车成功
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(R.drawable.tvtao_check);
                    textView.setText(context.getResources().getString(R.string.add_shopcart_success));
                    break;
                }
            }

            //每次更新提示文本信息
            if (!TextUtils.isEmpty(morePrompt)) {
                // This runs after the switch, so a non-empty morePrompt overrides every code's
                // default text, including the coloured address text.
                textView.setText(morePrompt);
            }

            // The timer is kept in countTimer so hide can cancel it.
            countTimer = new CountLoginTimer(countTime, 1000);
            countTimer.start();

        }
    }

    private void hide() {
        // Detaching first lets the next show call pass its getParent check.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }
    }


    /**
     * Ticks only log the remaining time; finishing is what hides the tip.
     */
    private class CountLoginTimer extends CountDownTimer {

        public CountLoginTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            TvBuyLog.e(TAG, "millisUntilFinished = " + millisUntilFinished);
        }

        @Override
        public void onFinish() {
            // cancel runs before hide, and hide cancels again only if the field is still set, then
            // clears it.
            cancel();
            hide();
        }
    }
}
