/*
 * Shows one SKU property as a name label above a horizontal SkuView that holds one text label per
 * value, and passes selections to the shared SkuEngine. setSkuPropView must run first, to fill the
 * values and record mPropId. Selecting a value while the strip has focus, or clicking one, calls
 * selectedPropAdd or selectedPropDelete on the engine. updateValueViewStatus then restyles a
 * single value from its enable and selected flags. freshFocusAndPropUI redraws the focus marker
 * from mHasFocus and from whether the engine holds a selection for this property.
 */
package com.yunos.tvbuyview.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.base.SkuEngine;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.List;

@SuppressLint("ViewConstructor")
public class VPropLayout extends RelativeLayout {
    private static final String TAG = "SkuPropItemLayout";
    private SkuEngine mSkuEngine;
    private TextView mSkuPropName;
    private SkuView mSkuPropView;
    private long mPropId;
    private boolean mHasFocus;
    private Context mContext;
    private ImageView mItemShowPre;
    private View mItemShowBack;
    private int parentWidth;

    public enum VALUE_VIEW_STATUS {
        UNKNOWN, UNSELECT, SELECTED, DISABLE, ENABLE;
    }

    public VPropLayout(Context context, SkuEngine skuEngine, int parentWidth) {
        super(context);
        mHasFocus = false;
        mContext = context;
        mSkuEngine = skuEngine;
        this.parentWidth = parentWidth;
        LayoutInflater mInflater = null;
        // The name, strip and background share a 4% indent and a 56%-wide column; for example,
        // parentWidth 1000 gives a 40 px margin and a 560 px width.
        int mMarginLeft = (int) (parentWidth * 0.04f);
        mInflater = LayoutInflater.from(mContext);
        View mSkuItemLayout = mInflater.inflate(R.layout.item_vertical_sku_prop_lay, this);
        mSkuPropName = (TextView) mSkuItemLayout.findViewById(R.id.sku_prop_item_name);
        RelativeLayout skuPropItemLayout = (RelativeLayout) mSkuItemLayout.findViewById(R.id.sku_prop_item_layout);
        mItemShowPre = (ImageView) mSkuItemLayout.findViewById(R.id.view_sku_prop_focus);
        mItemShowBack = mSkuItemLayout.findViewById(R.id.sku_prop_item_bg);
        LayoutParams nameLp = (LayoutParams) mSkuPropName.getLayoutParams();
        nameLp.width = (int) (parentWidth * 0.56f);
        nameLp.leftMargin = mMarginLeft;
        mSkuPropView = (SkuView) mSkuItemLayout
                .findViewById(R.id.sku_prop_item_content);
        LayoutParams skuLp = (LayoutParams) mSkuPropView.getLayoutParams();
        skuLp.leftMargin = mMarginLeft;
        LayoutParams showPreLp = (LayoutParams) mItemShowPre.getLayoutParams();
        int pix_8 = (int) mContext.getResources().getDimension(R.dimen.dp_8);
        int pix_4 = (int) mContext.getResources().getDimension(R.dimen.dp_4);
        // The focus marker starts pix_4 further left than the column and is pix_8 wider, so it
        // frames the column on both sides.
        showPreLp.width = (int) (pix_8 + parentWidth * 0.56f);
        showPreLp.leftMargin = mMarginLeft - pix_4;
        LayoutParams shopBackLp = (LayoutParams) mItemShowBack.getLayoutParams();
        shopBackLp.width = (int) (parentWidth * 0.56f);
        shopBackLp.leftMargin = mMarginLeft;
        skuPropItemLayout.setVisibility(View.VISIBLE);
        initSkuView();
    }

    private void initSkuView() {
        mSkuPropView.setFocusable(true);
        mSkuPropView.setFocusableInTouchMode(true);
        mSkuPropView.setReferenceDistance(0);
        mSkuPropView.setItemSpace(getResources().getDimensionPixelSize(R.dimen.dp_10));
        mSkuPropView.setScrollDuration(500);
        // The left and right focus targets point back at the strip itself, so horizontal focus
        // search stays on the strip rather than leaving the row.
        mSkuPropView.setNextFocusLeftId(R.id.sku_prop_item_content);
        mSkuPropView.setNextFocusRightId(R.id.sku_prop_item_content);
        mSkuPropView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mHasFocus = hasFocus;
                freshFocusAndPropUI();
                TvBuyLog.e(TAG, "mSkuPropView onFocusChange  " + hasFocus);
            }
        });
        mSkuPropView.setOnSelectedItemListener(new SkuView.OnSelectedItemListener() {
            @Override
            public void onSelectedItemListener(int position, View selectedView, boolean hasFocus) {
                TvBuyLog.e(TAG, "mSkuPropView setOnSelectedItemListener  " + hasFocus);
                // Selections reported while the strip lacks focus are ignored and never reach the
                // engine.
                if (hasFocus) {
                    SkuEngine.PropItem item = (SkuEngine.PropItem) selectedView.getTag();
                    mSkuEngine.selectedPropAdd(item);
                }
            }
        });
    }

    private void freshFocusAndPropUI() {
        // The image level encodes two flags: 2 is added when this property has a selection and 1
        // when the strip has focus, giving levels 0 to 3.
        if (mSkuEngine.checkPropIdHasSelect(mPropId)) {
            if (mHasFocus)
                mItemShowPre.setImageLevel(3);
            else
                mItemShowPre.setImageLevel(2);
        } else {
            if (mHasFocus)
                mItemShowPre.setImageLevel(1);
            else
                mItemShowPre.setImageLevel(0);
        }
        mItemShowBack.setSelected(mHasFocus);
    }

    public void setSkuPropView(List<SkuEngine.PropItem> itemList) {
        // itemList must be non-empty; its first item provides the property name and id for the
        // whole row.
        SkuEngine.PropItem item = itemList.get(0);
        mSkuPropName.setText(item.propName);
        mPropId = item.propId;
        // stays at itemList.size() when no enabled item is selected
        int selectInex;
        for (selectInex = 0; selectInex < itemList.size(); selectInex++) {
            item = itemList.get(selectInex);
            if (item.enable && item.selected) {
                break;
            }
        }
        int pix_8 = (int) mContext.getResources().getDimension(R.dimen.dp_8);
        // Each value becomes a non-focusable TextView tagged with its PropItem, so focus stays on
        // the strip and later lookups can match views by that tag.
        for (SkuEngine.PropItem itemx : itemList) {
            TextView valueView = new TextView(mContext);
            LayoutParams vlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT);
            valueView.setTextColor(getResources().getColorStateList(R.color.colorWhite));
            valueView.setText(itemx.valueName);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.sp_22));
            valueView.setPadding(pix_8, 0, pix_8, 0);
            valueView.setMinWidth((int) (parentWidth * 0.56f));
            valueView.setMaxWidth((int) (parentWidth * 0.56f));
            valueView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            valueView.setSingleLine();
            valueView.setMarqueeRepeatLimit(1);
            valueView.setIncludeFontPadding(false);
            valueView.setGravity(Gravity.CENTER_VERTICAL);
            valueView.setTag(itemx);
            valueView.setFocusable(false);
            valueView.setFocusableInTouchMode(false);

            mSkuPropView.addView(valueView, vlp);
            // A click toggles at property level: if the engine already holds any selection for
            // mPropId, the clicked item is deleted; otherwise it is added.
            valueView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    TvBuyLog.v(TAG, "SkuPropItemLayout.setOnClickListener v = " + v);
                    SkuEngine.PropItem item = (SkuEngine.PropItem) v.getTag();
                    if (mSkuEngine.checkPropIdHasSelect(mPropId)) {
                        mSkuEngine.selectedPropDelete(item);
                    } else {
                        mSkuEngine.selectedPropAdd(item);
                    }
                }
            });
        }
        // When no item is both enabled and selected, selectInex equals the list size and is passed
        // on unchanged.
        mSkuPropView.setSelect(selectInex);
    }

    public void updateValueViewStatus(SkuEngine.PropItem propItem) {
        VALUE_VIEW_STATUS status;
        // An enabled, selected item maps to UNKNOWN, which hits the default case and leaves the
        // view's style unchanged.
        if (propItem.enable) {
            if (propItem.selected)
                status = VALUE_VIEW_STATUS.UNKNOWN;
            else
                status = VALUE_VIEW_STATUS.ENABLE;
        } else {
            status = VALUE_VIEW_STATUS.DISABLE;
        }
        // The focus marker is refreshed before the lookup, so it updates even when no child
        // matches.
        freshFocusAndPropUI();
        TextView valueMain = null;
        for (int i = 0; i < mSkuPropView.getChildCount(); i++) {
            // The match compares references, so only the same PropItem instance that was passed to
            // setSkuPropView is found.
            if (propItem == mSkuPropView.getChildAt(i).getTag()) {
                valueMain = (TextView) mSkuPropView.getChildAt(i);
                break;
            }
        }
        if (valueMain == null)
            return;
        switch (status) {
            case ENABLE:
                valueMain.setEnabled(true);
                valueMain.setGravity(Gravity.CENTER_VERTICAL);
                valueMain.setTextColor(getResources().getColor(R.color.colorWhite));
                // setFlags replaces all paint flags, so enabling a value drops the strike-through
                // that the DISABLE branch sets.
                valueMain.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
                break;
            case DISABLE:
                valueMain.setEnabled(false);
                valueMain.setGravity(Gravity.CENTER_VERTICAL);
                valueMain.setTextColor(getResources().getColor(
                        R.color.color6786a5));
                valueMain.getPaint().setFlags(
                        Paint.ANTI_ALIAS_FLAG | Paint.STRIKE_THRU_TEXT_FLAG);
                break;
            default:
                break;
        }
    }

    public long getPropId() {
        return mPropId;
    }
}
