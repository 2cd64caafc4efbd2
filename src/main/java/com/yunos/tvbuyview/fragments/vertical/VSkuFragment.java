/*
 * Runs the vertical SKU picker: it builds a square header with the product picture, one
 * VPropLayout per property group from a SkuEngine, a VCountLayout for quantity, a price label and
 * a next button. SkuEngine reports changes back through mOnSkuPropLayoutListener, which refreshes
 * the matching property view, the price or the picture. onCreateView must call addSkuView before
 * the other setup steps, because those steps read mSkuEngine and the views it adds. The next
 * button either starts an order or adds to the bag, chosen by the action's type code, and sends
 * the user to a login page first when the session is not valid.
 */
package com.yunos.tvbuyview.fragments.vertical;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ali.auth.third.core.service.impl.CredentialManager;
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
import com.yunos.tvbuyview.util.TvBuyLog;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;
import com.yunos.tvbuyview.widget.AutoScrollView;
import com.yunos.tvbuyview.widget.VCountLayout;
import com.yunos.tvbuyview.widget.VPropLayout;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class VSkuFragment extends ContentFragment {

	private static String TAG = VSkuFragment.class.getName();

	/**
	 * Both fields must be set before onCreateView runs, because it reads mAction's display width
	 * and mContext's resources right away.
	 */
	public static VSkuFragment newInstance(Context context,InnerDirectAction action){
		VSkuFragment sf = new VSkuFragment();
		sf.mContext = context;
		sf.mAction = action;
		return sf;
	}

	/**
	 * Stays null until addSkuView creates it; setItemPriceAndBuyCount and setBusinessRequest use
	 * it without a null check.
	 */
	private SkuEngine mSkuEngine;

	private ImageView ivSkuItemPicture;
	private TextView tvSkuButtonNext;
	private TextView tvSkuItemPrice;
	private AutoScrollView scrollSkuProp;
	private VCountLayout buyCountView;
	private View viewSkuButtonNext;
	private View viewTaobao;
	private LinearLayout scrollLinearLayout;
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_vertical_sku, container, false);
		scrollSkuProp = (AutoScrollView) view.findViewById(R.id.sku_prop_scrollview);
		scrollLinearLayout = (LinearLayout) view.findViewById(R.id.scroll_linearlayout);
		tvSkuButtonNext = (TextView) view.findViewById(R.id.tv_sku_button_next);
		tvSkuItemPrice = (TextView) view.findViewById(R.id.tv_sku_item_price);
		ivSkuItemPicture = (ImageView) view.findViewById(R.id.iv_sku_item_picture);
		viewSkuButtonNext = view.findViewById(R.id.view_sku_button_next);
		viewTaobao = view.findViewById(R.id.view_taobao);
		View rl_sku_top = view.findViewById(R.id.rl_sku_top);
		int width = mAction.getDisplayPixel();
		ViewGroup parentView = (ViewGroup) view;
		parentView.getChildAt(0).getLayoutParams().width = mAction.getDisplayPixel();

		ViewGroup.MarginLayoutParams rl_skuTopParams = (ViewGroup.MarginLayoutParams) rl_sku_top.getLayoutParams();
		// The header is a square capped at 540 px: a width of 720 gives 540x540, and a width of
		// 480 gives 480x480.
		if(width > 540) {
			rl_skuTopParams.width = 540;
			rl_skuTopParams.height = 540;
		}else {
			rl_skuTopParams.width = width;
			rl_skuTopParams.height = width;
		}
		// The gap is 4% of the display width, truncated: 1080 gives 43.
		int gap = (int) (mAction.getDisplayPixel() * 0.04);
		LinearLayout.LayoutParams aliPayHorLlpp = new LinearLayout.LayoutParams((int) (mContext.getResources().getDimension(R.dimen.dp_120)), (int)(mContext.getResources().getDimension(R.dimen.dp_40)));
		aliPayHorLlpp.leftMargin = gap;
		viewTaobao.setLayoutParams(aliPayHorLlpp);
		TvBuyLog.d(TAG,"height: " + ivSkuItemPicture.getLayoutParams().height);
		//下一步按钮宽度为屏幕宽度的92%
		ViewGroup.MarginLayoutParams nextButtomParams = (ViewGroup.MarginLayoutParams) tvSkuButtonNext.getLayoutParams();
		nextButtomParams.width = (int)(mAction.getDisplayPixel() * 0.92f);
		//商品图片高度等于屏幕宽度
		ViewGroup.MarginLayoutParams skuImageParams = (ViewGroup.MarginLayoutParams) ivSkuItemPicture.getLayoutParams();
		skuImageParams.height = mAction.getDisplayPixel();

		ViewGroup.MarginLayoutParams nextButtomBgParams = (ViewGroup.MarginLayoutParams) viewSkuButtonNext.getLayoutParams();
		// The highlight behind the button is the button width plus four times dp_2, each truncated
		// on its own: 1080 gives 993 plus 4*dp_2 px.
		nextButtomBgParams.width = (int)(mAction.getDisplayPixel() * 0.92f) + (int) mContext.getResources().getDimension(R.dimen.dp_2) * 4;

		// Order matters: addSkuView creates mSkuEngine and the property views, addKuCunView
		// creates buyCountView, setItemPriceAndBuyCount needs both, and initInfoView attaches the
		// focus listener and click handler afterwards.
		addSkuView();
		addKuCunView();
		setItemPriceAndBuyCount();
		initInfoView();
		mSkuEngine.updatePropValueStatus();
		return loadViewWithAnimation(view);
	}

	@Override
	public void destroyView() {

	}

	@Override
	public void onDestroy() {
		// skuRecovery exists only when a previous SKU was restored; removing it stops a
		// still-pending post from running after destruction.
		if(skuRecovery != null && tvSkuButtonNext != null){
			tvSkuButtonNext.removeCallbacks(skuRecovery);
		}
		super.onDestroy();
	}

	private SkuEngine.OnSkuPropLayoutListener mOnSkuPropLayoutListener = new SkuEngine.OnSkuPropLayoutListener() {

		@Override
		public void updateSkuProp(SkuEngine.PropItem propItem) {
			// This is a linear scan. Any child that is not a VPropLayout, such as the count view,
			// is skipped, and the scan stops at the first group with the same propId.
			for (int i = 0; scrollLinearLayout != null &&i < scrollLinearLayout.getChildCount(); i++) {
				if (scrollLinearLayout.getChildAt(i) instanceof VPropLayout) {
					VPropLayout skuPropLayout = (VPropLayout) scrollLinearLayout.getChildAt(i);
					if (skuPropLayout != null && skuPropLayout.getPropId() == propItem.propId) {
						skuPropLayout.updateValueViewStatus(propItem);
						break;
					}
				}
			}
		}

		@Override
		public void updateSkuKuCunAndPrice(SkuEngine.SkuItem skuItem) {
			// The skuItem argument is not used; price and count are recomputed from the engine's
			// current state.
			setItemPriceAndBuyCount();
		}

		@Override
		public void updateItemImage(SkuEngine.PropItem propItem) {
			if (propItem != null && !TextUtils.isEmpty(propItem.imageUrl)) {
				setItemImage(propItem.imageUrl);
			}
		}
	};

	/**
	 * Adds one VPropLayout per entry of the engine's property map, in the map's iteration order.
	 * Every group except the first gets a dp_10 top margin.
	 */
	private void addSkuView() {
		mSkuEngine = new SkuEngine(mAction.getSkuDetail());
		mSkuEngine.setOnSkuPropLayoutListener(mOnSkuPropLayoutListener);
		LinearLayout.LayoutParams llp;
		int margin_top = 0;
		VPropLayout propLayout = null;
		for (Map.Entry<Long, List<SkuEngine.PropItem>> entry : mSkuEngine.getPropMap().entrySet()) {
			List<SkuEngine.PropItem> propItems = entry.getValue();
			llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			propLayout = new VPropLayout(mContext, mSkuEngine,mAction.getDisplayPixel());
			propLayout.setSkuPropView(propItems);
			if (margin_top != 0) {
				llp.topMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_10);
			}
			margin_top++;
			scrollLinearLayout.addView(propLayout, llp);
		}
		// Without a restored SKU, focus goes to the first group that has more than one value,
		// since a single-value group offers no choice. If there is no such group, focus goes to
		// the next button. The focus listener is called by hand because initInfoView has not
		// attached it yet.
		if(!SkuEngine.isReSotrePreSku()) {//恢复SKU时改为延后把焦点交给下一步按钮
			//寻找第一个非唯一属性，将焦点传给该属性
			for (int i = 0; i < scrollLinearLayout.getChildCount(); i++) {
				// The cast holds here because only VPropLayouts have been added so far;
				// addKuCunView appends the count view later.
				VPropLayout skuPropLayout = (VPropLayout) scrollLinearLayout.getChildAt(i);
				List<SkuEngine.PropItem> list = mSkuEngine.getPropMap().get(skuPropLayout.getPropId());
				if (list != null && list.size() > 1) {
					skuPropLayout.requestFocus();
					focusChangeListener.onFocusChange(tvSkuButtonNext, false);
					return;
				}
			}
			tvSkuButtonNext.requestFocus();
			focusChangeListener.onFocusChange(tvSkuButtonNext, true);
		}else{
			// Posting delays the focus move until the view has been attached and laid out, so the
			// scroll to the bottom can take effect.
			skuRecovery = new SkuRecovery();
			tvSkuButtonNext.post(skuRecovery);
		}
	}

	private void addKuCunView() {
		TBDetailResultV6 detail = mAction.getSkuDetail();
		if(mSkuEngine  ==null||detail==null ) return;
		// Appended after every property group, so the quantity control sits at the end of the
		// scrolling list.
		buyCountView = new VCountLayout(mContext, mAction.getDisplayPixel());
		buyCountView.setOnBuyCountChangedListener(new VCountLayout.OnBuyCountChangedListener() {

			@Override
			public void OnBuyCountChanged(int buyCount) {
				setItemPriceAndBuyCount();
			}
		});
		buyCountView.setOnBuyCountClickedListener(new VCountLayout.OnBuyCountClickedListener() {

			@Override
			public void OnBuyCountClicked() {
				// Clicking the count moves focus on to the next button, so the user can confirm
				// straight away.
				tvSkuButtonNext.requestFocus();
			}
		});
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llp.bottomMargin = mContext.getResources().getDimensionPixelOffset(R.dimen.dp_10);
		scrollLinearLayout.addView(buyCountView, llp);
	}

	private void initInfoView() {
		// Codes 55 and 57 label the button "add to bag" and any other code labels it "create
		// order". The click logging below checks only for 56, so 57 is logged as a cart click.
		if(mAction.getTypeAddBagOrBuy() == 55 || mAction.getTypeAddBagOrBuy() == 57){
			tvSkuButtonNext.setText(mContext.getResources().getString(R.string.sku_button_addbag));
			UTDetailAnalyUtil.utSkuViwShopCartLogin();
		}else{
			tvSkuButtonNext.setText(mContext.getResources().getString(R.string.sku_button_create_order));
			UTDetailAnalyUtil.utSkuViewCreateLogin();
		}
		tvSkuButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setBusinessRequest();
				if(mAction.getTypeAddBagOrBuy() == 56){
					UTDetailAnalyUtil.utSkuViewCreateClick();
				}else{
					UTDetailAnalyUtil.utSkuViewShopCartClick();
				}
			}
		});
		tvSkuButtonNext.setOnFocusChangeListener(focusChangeListener);
		TBDetailResultV6 mSkuDetails = mAction.getSkuDetail();
		// The item's first image is shown at the start; updateItemImage later swaps in a
		// property's own image when it has one.
		if (mSkuDetails.getData().getItem().getImages() != null && mSkuDetails.getData().getItem().getImages().size()>0) {
			setItemImage((String) mSkuDetails.getData().getItem().getImages().get(0));
		}
	}

	/**
	 * Shows at most two decimals and drops trailing zeros: 12.50 × 2 = 25.0 is formatted as "¥25".
	 */
	private static final DecimalFormat format = new DecimalFormat("¥#.##");
	private void setItemPriceAndBuyCount() {
		SkuPriceNum skuPrice = mSkuEngine.getPrice();
		// If the engine has no price text, the label and the count view are left as they were.
		if (skuPrice.getPrice() != null && !TextUtils.isEmpty(skuPrice.getPrice().getPriceText())) {
			buyCountView.setSkuItem(skuPrice);
			String price = skuPrice.getPrice().getPriceText();
			try {
				double dPrice = Double.valueOf(price);
				double totlePrice = dPrice * (buyCountView == null ? 1 : buyCountView.getBuyCount());
				price = format.format(totlePrice);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			tvSkuItemPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.sp_26));
			if (!price.contains("¥")) price = "¥"+price;
			tvSkuItemPrice.setText(price);
		}
	}

	private void setItemImage(String url) {
		if (!TextUtils.isEmpty(url)) {
			float density = mContext.getResources().getDisplayMetrics().density;
			// Screens with a density above 1.5 ask for the 640x640 variant and all others for
			// 320x320: a density of 2.0 appends "_640x640.jpg" to the URL.
			if (density > 1.5) {
				url = url + "_640x640.jpg";
			}  else {
				url = url + "_320x320.jpg";
			}
			ImageLoaderManager.getImageLoaderManager(mContext).loadImage(url, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
					/***设置占位图*/
					if(ivSkuItemPicture != null){
						ivSkuItemPicture.setImageResource(R.drawable.tvtao_good_moren_iv);
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					/***当图片加载失败的时候，显示占位图*/
					if(ivSkuItemPicture != null){
						ivSkuItemPicture.setImageResource(R.drawable.tvtao_good_moren_iv);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadBitmap) {
					if(loadBitmap != null){
						if(ivSkuItemPicture != null){
							ivSkuItemPicture.setImageBitmap(loadBitmap);
						}
					}

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					if(ivSkuItemPicture != null){
						ivSkuItemPicture.setImageResource(R.drawable.tvtao_good_moren_iv);
					}
				}

			});
		}
	}


	/**
	 * Shared by the framework and the manual calls above: a focused button shows the highlight
	 * view with white text, and an unfocused one hides it and dims the text.
	 */
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				viewSkuButtonNext.setVisibility(View.VISIBLE);
				tvSkuButtonNext.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
			} else {
				viewSkuButtonNext.setVisibility(View.GONE);
				tvSkuButtonNext.setTextColor(mContext.getResources().getColor(R.color.color99bbdd));
			}
		}
	};
	private SkuRecovery skuRecovery;
	private class SkuRecovery implements Runnable {

		@Override
		public void run() {
			// The fragment may be torn down before the posted runnable runs, hence the null
			// guards.
			if(scrollSkuProp == null || tvSkuButtonNext == null || focusChangeListener == null) return;
			scrollSkuProp.fullScroll(View.FOCUS_DOWN);
			tvSkuButtonNext.requestFocus();
			focusChangeListener.onFocusChange(tvSkuButtonNext, true);
		}

	}
	/**
	 * When the item has SKUs but no full selection, the engine returns no SkuItem and message 54
	 * is shown instead of a request. An item without SKUs goes ahead with a null skuId.
	 */
	private void setBusinessRequest() {
		SkuEngine.SkuItem skuItem = mSkuEngine.getSkuId();
		if (mSkuEngine.hasSku() && skuItem == null) {
			mAction.showMessage(54, null);
		} else {
			String temp = null;
			if(skuItem != null)
				temp = skuItem.skuId;
			String itemId = mAction.getSkuDetail().getData().getItem().getItemId();
			// Type 56 orders directly. Every other type adds to the bag, and its login page is
			// opened with 55. In all cases the count falls back to 1 when buyCountView is missing.
			if(mAction.getTypeAddBagOrBuy() == 56){
				if(CredentialManager.INSTANCE.isSessionValid()){
					ProcessCreateOrder.queryOutPreferentialId(mAction, itemId, "142857",
							buyCountView==null ? 1 : buyCountView.getBuyCount(), temp);
				}else{
					mAction.showAuthTaoBaoPage(itemId, buyCountView != null ? buyCountView.getBuyCount() : 1,temp,null, 56);
				}

			}else{
				if(CredentialManager.INSTANCE.isSessionValid()){
					mAction.businessAddBag(itemId, buyCountView != null ? buyCountView.getBuyCount() : 1,temp, null);
				}else{
					mAction.showAuthTaoBaoPage(itemId, buyCountView != null ? buyCountView.getBuyCount() : 1,temp,null, 55);
				}

			}
		}
	}
}
