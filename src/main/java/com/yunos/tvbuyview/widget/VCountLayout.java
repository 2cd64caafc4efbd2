/*
 * Shows a buy-quantity stepper for the vertical SKU panel: a label with stock and purchase-limit
 * text, and a focusable row whose D-pad left and right keys lower and raise mCurBuyCount between 1
 * and mLimit. setSkuItem sets mLimit and outOfQuantity from a SkuPriceNum and clamps the current
 * count into range. Both the key handler and setSkuItem end with flushUI, which redraws the arrows
 * and the number. A key press that changes the count notifies the changed listener before the
 * redraw, and the centre key notifies the clicked listener. When right is pressed at the cap, a
 * tip view is shown instead of raising the count.
 */
package com.yunos.tvbuyview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.model.SkuPriceNum;
import com.yunos.tvbuyview.util.TvBuyLog;

@SuppressLint("ViewConstructor")
public class VCountLayout extends RelativeLayout {

    private static final String TAG = "CountLayout";

    private OnBuyCountChangedListener mOnBuyCountChangedListener;
    private OnBuyCountClickedListener mOnBuyCountClickedListener;

    public RelativeLayout mSkuBuyNumLayout;
    private TextView mSkuPropName;
    private ImageView mSkuBuyNumLeftArray;
    private ImageView mSkuBuyNumRightArray;
    private TextView mSkuBuyNumTextView;
    private TextView tvSkuPropPopTip;
    private View view_sku_num_bg;
    /**
     * Current quantity; it starts at 1, and the key handler never lowers it below 1.
     */
    private long mCurBuyCount;
    /**
     * Upper bound for mCurBuyCount; it holds Integer.MAX_VALUE / 16 until setSkuItem replaces it
     * with the stock or the purchase limit.
     */
    private long mLimit;
    /**
     * Chooses which message the cap tip shows; set by setSkuItem.
     */
    private boolean outOfQuantity;
    private int pix_4;
    private int parentWidth;
    private Context mContext;
    private int mMarginLeft;

    public interface OnBuyCountChangedListener {
        void OnBuyCountChanged(int count);
    }

    public interface OnBuyCountClickedListener {
        void OnBuyCountClicked();
    }

    public VCountLayout(Context context, int parentWidth) {
        super(context);
        mCurBuyCount = 1;
        mLimit = Integer.MAX_VALUE / 16;
        outOfQuantity = false;
        pix_4 = context.getResources().getDimensionPixelOffset(R.dimen.dp_4);
        mContext = context;
        this.parentWidth = parentWidth;
        // The labels and the stepper are indented by 4% of the parent width; with parentWidth 1000
        // that is 40 px.
        mMarginLeft = (int) (parentWidth * 0.04f);
        initView();
    }

    private void initView() {
        Context context = mContext;

        LayoutInflater mInflater = LayoutInflater.from(context);
        View oView = mInflater.inflate(R.layout.item_vertical_sku_count, this, true);
        mSkuPropName = (TextView) oView.findViewById(R.id.sku_prop_item_name);
        mSkuBuyNumLayout = (RelativeLayout) oView.findViewById(R.id.sku_buy_num_layout);
        mSkuBuyNumLeftArray = (ImageView) oView.findViewById(R.id.sku_buy_num_left_array);
        mSkuBuyNumRightArray = (ImageView) oView.findViewById(R.id.sku_buy_num_right_array);
        mSkuBuyNumTextView = (TextView) oView
                .findViewById(R.id.sku_buy_num);
        tvSkuPropPopTip = (TextView) oView.findViewById(R.id.tv_sku_prop_pop_tip);
        view_sku_num_bg = oView.findViewById(R.id.view_sku_num_bg);

        MarginLayoutParams layoutParams = (MarginLayoutParams) tvSkuPropPopTip.getLayoutParams();
        layoutParams.leftMargin = mMarginLeft;
        layoutParams.width = (int) (parentWidth * 0.56f);

        MarginLayoutParams layoutParams1 = (MarginLayoutParams) mSkuPropName.getLayoutParams();
        layoutParams1.leftMargin = mMarginLeft;

        layoutParams1 = (MarginLayoutParams) mSkuBuyNumLayout.getLayoutParams();
        // The stepper is shifted left by pix_4 and widened by pix_4 on each side, so its inner
        // area lines up with the 56%-wide label column; for parentWidth 1000 and pix_4 4 this
        // gives leftMargin 36 and width 568.
        layoutParams1.leftMargin = mMarginLeft - pix_4;
        layoutParams1.width = (int) (parentWidth * 0.56f + pix_4 * 2);

        mSkuBuyNumLayout.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // true when the buy count changed and the UI needs refreshing
                boolean result = false;
                // Only key-down events act, so a press and its release count once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                            break;
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT: {
                            if (mCurBuyCount > 1) {
                                mCurBuyCount--;
                                result = true;
                            }
                            // Any left press with the count below the cap hides the cap tip, even
                            // when the count is already 1 and did not change.
                            if (mCurBuyCount < mLimit) {
                                    tvSkuPropPopTip.setVisibility(View.GONE);
                                }
                        }
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT: {
                            // At the cap the count does not move; instead the tip is shown, with
                            // the inline stock text when outOfQuantity is set and the limit string
                            // resource otherwise.
                            if (mCurBuyCount < mLimit) {
                                mCurBuyCount++;
                                result = true;
                                if (tvSkuPropPopTip.getVisibility() == View.VISIBLE) {
                                    tvSkuPropPopTip.setVisibility(View.GONE);
                                }
                            }
                            else {
                                tvSkuPropPopTip.setVisibility(View.VISIBLE);

                                tvSkuPropPopTip.setText(outOfQuantity ? "超出库存" :
                                        getResources().
                                                getString(R.string.more_than_limit_quantity));
                            }
                        }
                            break;
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            if (mOnBuyCountClickedListener != null) {
                                mOnBuyCountClickedListener.OnBuyCountClicked();
                            }
                        }
                            break;
                    }
                }

                // The listener receives the new count, cast from long to int, before flushUI
                // redraws.
                if (result) {
                    if (mOnBuyCountChangedListener != null) {
                        mOnBuyCountChangedListener.OnBuyCountChanged((int) mCurBuyCount);
                    }
                    flushUI();
                }
                // Returns false even after handling, so the key event is not consumed here and can
                // still reach other handlers.
                return false;
            }
        });
        mSkuBuyNumTextView.setTextColor(getResources().getColor(R.color.colorWhite));
        mSkuBuyNumLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus swaps the number's background between the focus drawable and a flat
                // colour, and losing focus also hides the cap tip.
                if (hasFocus) {
                    mSkuBuyNumTextView.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.tvato_v_bg_sku_prop_focus));

                    view_sku_num_bg.setVisibility(View.VISIBLE);
                }
                else {
                    mSkuBuyNumTextView.setBackgroundColor(getResources().
                            getColor(R.color.color7f4b5b6a));

                    view_sku_num_bg.setVisibility(View.GONE);
                    tvSkuPropPopTip.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * Redraws from mCurBuyCount alone: the left arrow is disabled at 1 or below, and the right
     * arrow at mLimit or above.
     */
    private void flushUI() {
        long count = mCurBuyCount;
        if (count <= 1) {
            mSkuBuyNumLeftArray
                    .setImageResource(R.drawable.tvtao_icon_sku_buy_num_left_disable);
        }
        else {
            mSkuBuyNumLeftArray
                    .setImageResource(R.drawable.tvtao_icon_sku_buy_num_left_normal);
        }
        if (count >= mLimit) {
            mSkuBuyNumRightArray
                    .setImageResource(R.drawable.tvtao_icon_sku_buy_num_right_disable);
        }
        else {
            mSkuBuyNumRightArray
                    .setImageResource(R.drawable.tvtao_icon_sku_buy_num_right_normal);
        }
        mSkuBuyNumTextView.setText(String.valueOf(count));
    }

    public void setSkuItem(SkuPriceNum skuPriceNum) {
        long quantity = skuPriceNum.getQuantity();
        long limit = skuPriceNum.getLimit();
        // outOfQuantity is false only when a positive limit does not exceed stock, meaning the
        // limit is what blocks the count. For example, quantity 5 with limit 3 gives false and
        // mLimit 3, while quantity 2 with limit 3 gives true and mLimit 2.
        outOfQuantity = !(limit > 0 && quantity >= limit);
        mLimit = Math.min(quantity, limit);
        // A limit of 0 or less makes the minimum 0 or less, so the cap falls back to stock; for
        // example, quantity 5 with limit 0 gives mLimit 5.
        if (mLimit <= 0) {
            mLimit = quantity;
        }
        // Clamps the existing count into 1..mLimit. The max runs last, so even a cap of 0 leaves
        // the count at 1.
        mCurBuyCount = Math.min(mLimit, mCurBuyCount);
        mCurBuyCount = Math.max(1, mCurBuyCount);

        String skuStr = getResources().getString(R.string.ytm_sku_kucun_text) + quantity;
        // The limit is appended to the label only when it is positive and within stock, which is
        // the same case in which it sets mLimit.
        if (limit > 0 && limit <= quantity) {
            TvBuyLog.e(TAG, "商品存在限购，且<=库存，去显示限购信息");
            skuStr += (getResources().getString(R.string.ytm_sku_limit_count_text)) + limit;

        }


        mSkuPropName.setText(getResources().getString(R.string.ytm_sku_kucun_count)
                + " ( " + skuStr + " ) ");

        flushUI();
    }

    /**
     * Narrowed to int from the long counter.
     */
    public int getBuyCount() {
        return (int) mCurBuyCount;
    }

    public void setOnBuyCountChangedListener(
            OnBuyCountChangedListener onBuyCountChangedListener) {
        this.mOnBuyCountChangedListener = onBuyCountChangedListener;
    }

    public void setOnBuyCountClickedListener(
            OnBuyCountClickedListener onBuyCountClickedListener) {
        this.mOnBuyCountClickedListener = onBuyCountClickedListener;
    }

}
