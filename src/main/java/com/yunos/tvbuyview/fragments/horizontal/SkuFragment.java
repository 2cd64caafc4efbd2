/*
 * Builds the horizontal SKU selection panel from the action's item detail. A SkuEngine made from
 * that detail drives one PropLayout row per property, and a CountLayout quantity row follows them.
 * All rows go into one scrolling LinearLayout and share a BorderView focus frame. Engine callbacks
 * and quantity changes recompute the shown total price, and focus on the order button enables it
 * only once a full SKU is chosen. onCreateView must call addSkuView before addKuCunView and the
 * price update, because later steps read mSkuEngine and buyCountView.
 */
package com.yunos.tvbuyview.fragments.horizontal;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.auth.third.core.MemberSDK;
import com.ali.auth.third.core.service.impl.CredentialManager;
import com.ali.auth.third.login.LoginService;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.fragments.base.SkuEngine;
import com.yunos.tvbuyview.fragments.process.ProcessCreateOrder;
import com.yunos.tvbuyview.model.SkuPriceNum;
import com.yunos.tvbuyview.model.TBDetailResultV6;
import com.yunos.tvbuyview.util.ImageLoaderManager;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;
import com.yunos.tvbuyview.util.Util;
import com.yunos.tvbuyview.widget.AutoScrollView;
import com.yunos.tvbuyview.widget.BorderView;
import com.yunos.tvbuyview.widget.CountLayout;
import com.yunos.tvbuyview.widget.PropLayout;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class SkuFragment extends ContentFragment {
    private TextView tvSkuItemPrice;
    private TextView tvNoSkuTip;
    private ImageView imgSkuItem;
    private LinearLayout llSkuBg;

    private SkuEngine mSkuEngine;
    private AutoScrollView mAutoScrollView;
    private LinearLayout mScrollLinearLayout;
    private CountLayout buyCountView;

    /**
     * Shared by all instances; it keeps at most two decimals and drops trailing zeros, so 10.0
     * formats as "¥10" and 37.456 as "¥37.46".
     */
    private static final DecimalFormat format = new DecimalFormat("¥#.##");
    private BorderView borderView;

    private Button btnCreateOrder;

    private static final String TAG = SkuFragment.class.getName();
    /**
     * Engine callbacks that push selection changes back into the row views and the price label.
     */
    private SkuEngine.OnSkuPropLayoutListener mOnSkuPropLayoutListener = new SkuEngine.OnSkuPropLayoutListener() {
        @Override
        public void updateSkuProp(SkuEngine.PropItem skuItem) {
            // Stops at the first row whose propId matches, so only that property's value views are
            // refreshed.
            for (int i = 0; null != mScrollLinearLayout && i < mScrollLinearLayout.getChildCount(); i++) {
                View v = mScrollLinearLayout.getChildAt(i);
                if (v instanceof PropLayout) {
                    PropLayout propLayout = (PropLayout) v;
                    if (propLayout.getPropId() == skuItem.propId) {
                        propLayout.updateValueViewStatus(skuItem);
                        break;
                    }
                }
            }
        }

        @Override
        public void updateSkuKuCunAndPrice(SkuEngine.SkuItem skuItem) {
            setItemPriceAndBuyCount();
        }

        @Override
        public void updateItemImage(SkuEngine.PropItem propItem) {
            if (null != propItem && !TextUtils.isEmpty(propItem.imageUrl)) {
                setItemImage(propItem.imageUrl);
            }
        }
    };
    /**
     * Keeps the order button's clickability and look in step with whether a usable SKU is
     * selected.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // An item that has SKUs but no complete selection shows the tip and blocks clicks;
                // an item without SKUs is always orderable.
                if (mSkuEngine.hasSku() && null == mSkuEngine.getSkuId()) {
                    tvNoSkuTip.setVisibility(View.VISIBLE);
                    btnCreateOrder.setBackgroundResource(R.drawable.tvtao_icon_h_button_unfocus);
                    btnCreateOrder.setClickable(false);
                } else {
                    tvNoSkuTip.setVisibility(View.INVISIBLE);
                    btnCreateOrder.setClickable(true);
                    btnCreateOrder.setBackgroundResource(R.drawable.tvtao_icon_h_button_focus);
                }
            } else {
                btnCreateOrder.setClickable(false);
                tvNoSkuTip.setVisibility(View.INVISIBLE);
                btnCreateOrder.setBackgroundResource(R.drawable.tvtao_icon_h_button_unfocus);
            }
        }
    };
    private CountLayout.OnBuyCountChangedListener onBuyCountChangedListener = new CountLayout.OnBuyCountChangedListener() {
        @Override
        public void OnBuyCountChanged(int preBuyCount) {
            setItemPriceAndBuyCount();
        }
    };



    /**
     * Context and action are set as plain fields rather than arguments, and destroyView clears
     * them again.
     */
    public static SkuFragment newInstance(Context context, InnerDirectAction action) {
        SkuFragment fragment = new SkuFragment();
        fragment.mContext = context;
        fragment.mAction = action;
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View fragmentView = layoutInflater.inflate(R.layout.layout_horizontal_sku, viewGroup, false);

        // One shared focus frame; each focusable row is attached to it later in addSkuView and
        // addKuCunView.
        borderView = new BorderView(mContext, Util.compatiblePx(mContext, 216), Util.compatiblePx(mContext, 84), Util.compatiblePx(mContext, 20), fragmentView);

        imgSkuItem = (ImageView) fragmentView.findViewById(R.id.sku_item_icon);
        tvSkuItemPrice = (TextView) fragmentView.findViewById(R.id.txt_sku_item_price);
        tvNoSkuTip = (TextView) fragmentView.findViewById(R.id.tv_no_sku_tip);
        mScrollLinearLayout = (LinearLayout) fragmentView.findViewById(R.id.scroll_linearlayout);
        btnCreateOrder = (Button) fragmentView.findViewById(R.id.btn_create_order_id);
        mAutoScrollView = (AutoScrollView) fragmentView.findViewById(R.id.scrollView);

        if (null != mAction) {

            if (0 != mAction.getFloatLayerBackground()) {
                llSkuBg = (LinearLayout) fragmentView.findViewById(R.id.ll_sku_bg);
                llSkuBg.setBackgroundResource(mAction.getFloatLayerBackground());
            }


        }

        addSkuView();
        addKuCunView();
        setItemPriceAndBuyCount();
        initInfoView();
        // Runs after the rows exist so the engine can mark value availability on the PropLayouts
        // it calls back into.
        mSkuEngine.updatePropValueStatus();

        // Posting defers the frame background until the view has been attached and laid out.
        fragmentView.post(new Runnable() {
            @Override
            public void run() {
                if (null != borderView) {
                    borderView.setBackgroundResource(R.drawable.tvtao_sku_border_view_item_bg);
                }
            }
        });

        return loadViewWithAnimation(fragmentView);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the focus frame from the rows it was attached to when the fragment stops.
        borderView.detachFrom();
    }

    @Override
    public void destroyView() {
        mAction = null;
        mContext = null;
    }

    /**
     * Appends the quantity row after all property rows and hooks it into the focus frame and the
     * price refresh.
     */
    void addKuCunView() {

        buyCountView = new CountLayout(mContext, null);
        LinearLayout.LayoutParams paramsKuCun = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsKuCun.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_3);
        paramsKuCun.bottomMargin = paramsKuCun.topMargin;
        mScrollLinearLayout.addView(buyCountView, paramsKuCun);

        borderView.attachTo(buyCountView.getCanFocusableView());
        buyCountView.setOnBuyCountChangedListener(onBuyCountChangedListener);

        mAutoScrollView.setNoSmoothScroll();
        // shrink the scroll area when there are only a few rows
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mAutoScrollView.getLayoutParams();
        // The child count includes the quantity row, so 2 means one property row and 1 means none;
        // a 300px height becomes 200px or 100px.
        if(mScrollLinearLayout.getChildCount() == 2){
            layoutParams.height = layoutParams.height * 2 /3;
        }else if(mScrollLinearLayout.getChildCount() == 1){
            layoutParams.height = layoutParams.height / 3;
        }
    }
    /**
     * Sets the button label and logs a view event by action type, then wires focus, click and key
     * handling and loads the first item image.
     */
    private void initInfoView() {
        // 55 / 57: add to bag
        if(mAction.getTypeAddBagOrBuy() == 55 || mAction.getTypeAddBagOrBuy() == 57){
            btnCreateOrder.setText(mContext.getResources().getString(R.string.sku_button_addbag));
            UTDetailAnalyUtil.utSkuViwShopCartLogin();
        }else{
            btnCreateOrder.setText(mContext.getResources().getString(R.string.sku_button_create_order));
            UTDetailAnalyUtil.utSkuViewCreateLogin();
        }
        btnCreateOrder.setOnFocusChangeListener(onFocusChangeListener);
        btnCreateOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 56: buy
                if(mAction.getTypeAddBagOrBuy() == 56){
                    UTDetailAnalyUtil.utSkuViewCreateClick();
                }else{
                    UTDetailAnalyUtil.utSkuViewShopCartClick();
                }
                setBusinessRequest();
            }
        });
        btnCreateOrder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                // Consuming left and right keeps D-pad focus from leaving the button sideways.
                if (i == KeyEvent.KEYCODE_DPAD_LEFT || i == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    return true;
                }
                return false;
            }
        });

        TBDetailResultV6 detailResultV6 = mAction.getSkuDetail();
        // Any missing link in the detail chain or an empty image list leaves the default image in
        // place.
        try{
            if(detailResultV6.getData().getItem().getImages().size() > 0){
                setItemImage(detailResultV6.getData().getItem().getImages().get(0));
            }
        }catch (Exception e){
            // ignored: no item image
        }

    }
    /**
     * Creates the engine from the detail data and adds one PropLayout per property entry, in the
     * map's iteration order.
     */
    private void addSkuView() {
        mSkuEngine = new SkuEngine(mAction.getSkuDetail());

        mSkuEngine.setOnSkuPropLayoutListener(mOnSkuPropLayoutListener);
        // Each entry is one property id with its list of selectable values.
        for (Map.Entry<Long, List<SkuEngine.PropItem>> entry : mSkuEngine.getPropMap().entrySet()) {
            List<SkuEngine.PropItem> propList = entry.getValue();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PropLayout item = new PropLayout(mContext, mSkuEngine);
            item.setSkuPropView(propList);
            layoutParams.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_3);
            layoutParams.bottomMargin = layoutParams.topMargin;
            mScrollLinearLayout.addView(item, layoutParams);

            borderView.attachTo(item.recyclerView);
        }

        // At this point only property rows are children, because the quantity row is added later.
        if (!SkuEngine.isReSotrePreSku()) {
            for (int i = 0; i < mScrollLinearLayout.getChildCount(); i++) {
                View v = mScrollLinearLayout.getChildAt(i);
                Long propId = ((PropLayout) v).getPropId();
                List<SkuEngine.PropItem> items = mSkuEngine.getPropMap().get(propId);
                // The first row with a real choice (more than one value) takes focus and the
                // button is styled unfocused; if none qualifies, the button gets focus.
                if ((null != items && items.size() > 1) || i == 2) {
                    ((PropLayout) v).dropFocus();
                    onFocusChangeListener.onFocusChange(btnCreateOrder, false);
                    return;
                }
            }
            btnCreateOrder.requestFocus();
            onFocusChangeListener.onFocusChange(btnCreateOrder, true);
        } else {
            // When a previous selection is restored, focus goes straight to the order button.
            btnCreateOrder.requestFocus();
            onFocusChangeListener.onFocusChange(btnCreateOrder, true);
        }
    }

    /**
     * Shows the unit price times the chosen quantity; a unit price of "12.5" with 3 pieces is
     * shown as "¥37.5".
     */
    private void setItemPriceAndBuyCount() {
        SkuPriceNum skuPriceNum = mSkuEngine.getPrice();

        // Without a price text nothing is updated, neither the quantity row nor the label.
        if (null != skuPriceNum.getPrice() && !TextUtils.isEmpty(skuPriceNum.getPrice().getPriceText())) {
            buyCountView.setSkuItem(skuPriceNum);
        } else {
            return;
        }

        String retultPrice = skuPriceNum.getPrice().getPriceText();

        try {
            // A text that does not parse as a number is shown unchanged, apart from the currency
            // sign added below.
            double priceText = Double.valueOf(retultPrice);
            int count = null == buyCountView ? 1 : buyCountView.getBuyCount();

            double result = priceText * count;
            retultPrice = format.format(result);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        if (!retultPrice.contains("¥")) {
            retultPrice = "¥" + retultPrice;
        }
        // Text of 11 or more characters, such as "¥1234567.89", is replaced by a fixed string
        // instead of being shrunk.
        if (retultPrice.length() < 11) {
            int unit = (int) mContext.getResources().getDimension(R.dimen.dp_30);
            tvSkuItemPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit);
        } else {
            retultPrice = "无价之宝";
        }
        tvSkuItemPrice.setText(retultPrice);
    }
    /**
     * Picks the image size suffix by screen density, so a density of 3 requests the "_640x640.jpg"
     * variant, and shows the default image while loading and on failure or cancel.
     */
    private void setItemImage(String url) {
        if (!TextUtils.isEmpty(url)) {
            String newUrl = null;
            if (mContext.getResources().getDisplayMetrics().density > 2) {
                newUrl = url + "_640x640.jpg";
            } else {
                newUrl = url + "_320x320.jpg";
            }
            ImageLoaderManager.getImageLoaderManager(mContext).loadImage(newUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                    if (imgSkuItem != null) {
                        imgSkuItem.setImageResource(R.drawable.tvtao_good_moren_iv);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    if (imgSkuItem != null) {
                        imgSkuItem.setImageResource(R.drawable.tvtao_good_moren_iv);
                    }
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // A null bitmap leaves the default image that was set when loading started.
                    if (null != bitmap) {
                        if (null != imgSkuItem) {
                            imgSkuItem.setImageBitmap(bitmap);
                        }
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    if (imgSkuItem != null) {
                        imgSkuItem.setImageResource(R.drawable.tvtao_good_moren_iv);
                    }
                }
            });
        }
    }

    /**
     * Blocks ordering until a full SKU is chosen, and otherwise routes to create-order or
     * add-to-bag depending on the action type and session state.
     */
    private void setBusinessRequest(){
        SkuEngine.SkuItem skuItem = mSkuEngine.getSkuId();

        // Same rule as the button focus check; message code 54 is shown instead of sending a
        // request.
        if (mSkuEngine.hasSku() && null == skuItem) {
            mAction.showMessage(54, null);
        } else {
            // Items without SKUs send a null skuId.
            String skuId = null == skuItem ? null : skuItem.skuId;
            String itemId = mAction.getSkuDetail().getData().getItem().getItemId();

            LoginService loginService = MemberSDK.getService(LoginService.class);

            // The buy path checks the session through LoginService, while the add-to-bag path
            // checks it through CredentialManager.
            if (mAction.getTypeAddBagOrBuy() == 56) {
                if (loginService.checkSessionValid()) {
                    ProcessCreateOrder.queryOutPreferentialId(mAction, itemId, "142857", buyCountView == null ? 1:buyCountView.getBuyCount(), skuId);
                }else {
                    // Without a valid session the authorization page gets the same item, quantity
                    // and SKU, and a type code that selects the flow to resume.
                    mAction.showAuthTaoBaoPage(itemId, buyCountView == null ? 1:buyCountView.getBuyCount(), skuId, null, 56);
                }
            }else{
                if(CredentialManager.INSTANCE.isSessionValid()){
                    mAction.businessAddBag(itemId, buyCountView == null ? 1:buyCountView.getBuyCount(), skuId, null);
                }else{
                    mAction.showAuthTaoBaoPage(itemId, buyCountView == null ? 1:buyCountView.getBuyCount(), skuId, null, 55);
                }
            }
        }
    }
}
