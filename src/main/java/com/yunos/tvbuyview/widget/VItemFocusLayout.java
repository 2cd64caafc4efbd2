/*
 * Supplies the focus rectangle and inner-key rules for an item container. getFocusParams measures
 * the content view when it is visible, or the whole layout otherwise, then shrinks the rectangle
 * by optional padding. In init the layout registers itself as its own inner-selection listener, so
 * it restyles ShopItemButton children as their focus changes.
 */
package com.yunos.tvbuyview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;

import com.yunos.tv.app.widget.focus.params.FocusRectParams;
import com.cydara.tv.R;

/**
 * 自定义的ItemFocus，处理Focus大小
 */
public class VItemFocusLayout extends InnerFocusLayout implements InnerFocusLayout.OnInnerItemSelectedListener {

    private Rect mPaddingRect;
    private View mShopItemInfoLayout;
    private View mFirstFocusVidew;

    public VItemFocusLayout(Context context) {
        super(context);
        init();
    }

    public VItemFocusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VItemFocusLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onFinishInflate() {
        // May be null if the inflated content lacks this id; getFocusParams then measures the
        // layout itself.
        mShopItemInfoLayout = findViewById(R.id.tv_taobao_item_content);
        super.onFinishInflate();
    }

    public void setCustomerPaddingRect(Rect r) {
        mPaddingRect = r;
    }

    public void setFirstFocusView(View v) {
        mFirstFocusVidew = v;
    }

    @Override
    public boolean isScale() {
        return true;
    }

    @Override
    protected View getFirstFocusView() {
        return mFirstFocusVidew;
    }

    @Override
    public boolean isChangedInnerKey(int keyCode) {
        // All four D-pad directions are reported as inner keys; any other key code is not.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            return true;
        }

        return false;
    }

    @Override
    public FocusRectParams getFocusParams() {
        Rect rect = new Rect();
        if (mShopItemInfoLayout != null && mShopItemInfoLayout.getVisibility() == View.VISIBLE) {
            mShopItemInfoLayout.getFocusedRect(rect);
            // Converts the child's rectangle into this layout's coordinates, so both branches give
            // a rectangle in the same frame.
            offsetDescendantRectToMyCoords(mShopItemInfoLayout, rect);
        }
        else {
            getFocusedRect(rect);
        }
        // Padding insets shrink the rectangle from each side; for example, rect (0,0,200,100) with
        // padding (10,5,10,5) becomes (10,5,190,95).
        if (mPaddingRect != null) {
            rect.left += mPaddingRect.left;
            rect.top += mPaddingRect.top;
            rect.right -= mPaddingRect.right;
            rect.bottom -= mPaddingRect.bottom;
        }
        mFocusRectparams.a(rect, 0.5F, 0.5F);
        return mFocusRectparams;
    }


    private void init() {
        mFirstFocusVidew = null;
        // 监听焦点的变换
        setOnInnerItemSelectedListener(this);
    }

    @Override
    public void onInnerItemSelected(View current, boolean focused, View last) {
        // Only ShopItemButton views are restyled: focus gives the focus background with white
        // text, and losing focus gives the plain shape with the grey text colour.
        if(current instanceof  ShopItemButton) {
            if(focused) {
                current.setBackgroundResource(R.drawable.tvtao_button_chose_focuse_bg);
                ((ShopItemButton) current).setTextColor(getResources().getColor(R.color.text_color_white));
            } else {
                current.setBackgroundResource(R.drawable.tvtao_button_shape);
                ((ShopItemButton) current).setTextColor(getResources().getColor(R.color.color7b869e));
            }
        }
    }
}
