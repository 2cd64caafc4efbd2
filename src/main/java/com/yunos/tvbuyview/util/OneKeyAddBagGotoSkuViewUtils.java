/*
 * Decides whether the one-key add-to-bag action may open the SKU dialog for a detail result or
 * must show a message instead. gotoSkuView stores the InnerDirectAction and classifies the item.
 * For items whose redirect URL contains "trip" it sends an mtop request and decides in the
 * callback from the buyBanner text; otherwise it decides at once from the cart flag. The instance
 * is a lazily created singleton, so mAction and GOOD_TYPE persist between calls.
 */
package com.yunos.tvbuyview.util;

import android.text.TextUtils;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.FeiZhuBean;
import com.yunos.tvbuyview.model.TBDetailResultV6;
import com.yunos.tvbuyview.model.Unit;
import com.yunos.tvbuyview.request.RequestFeizhu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneKeyAddBagGotoSkuViewUtils {

	private static OneKeyAddBagGotoSkuViewUtils mOneKeyAddBagGotoSkuViewUtils;
	private InnerDirectAction mAction;
	private String TAG = "OneKeyAddBagGotoSkuViewUtils";

	private int GOOD_TYPE = 0;

	public static OneKeyAddBagGotoSkuViewUtils getInstance() {
		if (mOneKeyAddBagGotoSkuViewUtils == null) {
			mOneKeyAddBagGotoSkuViewUtils = new OneKeyAddBagGotoSkuViewUtils();
		}
		return mOneKeyAddBagGotoSkuViewUtils;
	}

	/**
	 * Needs mAction set by gotoSkuView first; this is the one message shown by every branch that
	 * does not open the SKU dialog.
	 */
	public String getErrorMsg() {
		return mAction.getContext().getResources()
				.getString(R.string.add_shopcart_success);
	}

	public void gotoSkuView(TBDetailResultV6 result, InnerDirectAction mAction) {
		this.mAction = mAction;
        if(result== null){
            this.mAction.showMessage(0, getErrorMsg());
            return;
        }
		Unit unit = DetailV6Utils.getUnit(result);
		GOOD_TYPE = getGoodType(unit, result.getData());

		// jhs, qianggou and plain items (0) all take the cart-flag branch; only presale items and
		// recharge titles are turned away at once.
		if (GOOD_TYPE == feizhu) {
			setFeiZhu(result);
		} else if (GOOD_TYPE == preSale
				|| GOOD_TYPE == huafeichongzhi) {
			this.mAction.showMessage(0, getErrorMsg());
		} else {
            //在商品cartEnable==true的情况下允许跳转至sku面板
			if (unit == null || unit.getTrade() == null
					|| unit.getTrade().getCartEnable() == null
					|| !unit.getTrade().getCartEnable().equals("false")) {
				if (unit != null && unit.getTrade() != null
						&& unit.getTrade().getCartEnable() != null
						&& unit.getTrade().getCartEnable().equals("true")) {
					UTDetailAnalyUtil.utOneKeyAddBagToSkuClick();
					this.mAction.showSkuDialog(57);
				} else {
					this.mAction.showMessage(0, getErrorMsg());
				}
			} else {
				this.mAction.showMessage(0, getErrorMsg());
			}

		}
	}

	/**
	 * Type codes compared against GOOD_TYPE; 0 means an item with none of these markers.
	 */
	private int preSale = 1;
	private int jhs = 2;
	private int qianggou = 3;
	private int feizhu = 4;
	private int huafeichongzhi = 5;

	private int getGoodType(Unit unit, TBDetailResultV6.DataBean dataBean) {
		if (unit != null) {
			Unit.VerticalBean verticalBean = unit.getVertical();
			Unit.ItemBean itemBean = unit.getItem();
			// With a unit the checks run in order, so an item marked both jhs and presale counts
			// as jhs, and the 充值 or 话费 title test runs only when no vertical marker is set.
			if (verticalBean != null && verticalBean.getJhs() != null) {
				GOOD_TYPE = jhs;
			} else if (verticalBean != null && verticalBean.getPresale() != null) {
				GOOD_TYPE = preSale;
			} else if (verticalBean != null && verticalBean.getQianggou() != null) {
				GOOD_TYPE = qianggou;
			} else if (itemBean != null && itemBean.getTitle() != null
					&& (itemBean.getTitle().contains("充值")||itemBean.getTitle().contains("话费"))) {
				GOOD_TYPE = huafeichongzhi;
			} else {
				GOOD_TYPE = 0;
			}
			return GOOD_TYPE;
		} else {
			// Without a unit, GOOD_TYPE changes only when the redirect URL contains "trip";
			// otherwise the value left from the previous call on this singleton is returned.
			if (dataBean.getTrade() != null
					&& dataBean.getTrade().getRedirectUrl() != null) {
				if ((dataBean.getTrade().getRedirectUrl()).contains("trip")) {
					GOOD_TYPE = feizhu;
				}
			}
			return GOOD_TYPE;
		}

	}

	private void setFeiZhu(TBDetailResultV6 result) {
		AlibcMtop client = AlibcMtop.getInstance();
		RequestFeizhu requestFeiZhu = new RequestFeizhu(result.getData().getItem().getItemId());
		client.sendRequest(new NetworkClient.NetworkRequestListener() {

			@Override
			public void onSuccess(int actionId, NetworkResponse networkResponse) {
				String result = networkResponse.jsonData;
				// Empty JSON and onError both fall back to the message; only non-empty data
				// reaches the parsing below.
				if (!TextUtils.isEmpty(result)) {
					FeiZhuBean bean = resolveFeiZhu(result);
					gotoSkuViewFromFeiZhu(bean);
				} else {
					mAction.showMessage(0, getErrorMsg());
				}
			}

			@Override
			public void onError(int actionId, NetworkResponse networkResponse) {
				mAction.showMessage(0, getErrorMsg());
			}
		}, requestFeiZhu);
	}

	private void gotoSkuViewFromFeiZhu(FeiZhuBean bean) {
		// The dialog opens only when buyText is exactly "true"; null or any other text shows the
		// message.
		if (bean != null && bean.getBuyText() != null
				&& bean.getBuyText().equals("true")) {
			UTDetailAnalyUtil.utOneKeyAddBagToSkuClick();
			mAction.showSkuDialog(57);
		} else {
			mAction.showMessage(0, getErrorMsg());
		}
	}

	private FeiZhuBean resolveFeiZhu(String result) {
		FeiZhuBean bean = new FeiZhuBean();
		try {
			// The three resolvers run in order and the first JSONException stops the rest, so a
			// bad price block also skips services and button text; the catch then refills the bean
			// through JsonUtil paths, which give null for missing keys.
			JSONObject object = new JSONObject(result);
			resolveFeiZhuSoldNum(result, bean);
			resolveFeiZhuService(result, bean);
			resolveFeiZhuText(object, bean);
		} catch (JSONException e) {
			try {
				bean.setNewPrice(
						JsonUtil.getString(result, "jhs", "data", "started", "price"));
				bean.setOldPrice(
						JsonUtil.getString(result, "jhs", "data", "started", "originalPrice"));
				bean.setSoldCount(
						JsonUtil.getString(result, "jhs", "data", "started", "sold"));
				bean.setBuyText(
						JsonUtil.getString(result, "title", "data", "itemTitle"));
				bean.setService(
						JsonUtil.getStringList(result, "services", "data", "cells", "title"));
			} catch (Exception e2) {
				e2.printStackTrace();
			}

			e.printStackTrace();
		}
		return bean;
	}

	private void resolveFeiZhuSoldNum(String result, FeiZhuBean bean)
			throws JSONException {
		JSONObject object1 = new JSONObject(result);

		JSONObject price1 = object1.getJSONObject("price");
		JSONObject data1 = price1.getJSONObject("data");
		JSONObject aidedPrice = data1.getJSONObject("aidedPrice");
		JSONArray aidePriceArray = aidedPrice.getJSONArray("extra");
		if (aidePriceArray.length() != 0) {
			String soldCount;
			try {
				soldCount = ((JSONObject) aidePriceArray.get(0))
						.optString("content");
				bean.setSoldCount(getSoldCount(soldCount));
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();

			}

		}

		// A missing aidedPrice price or mainPrice gives an empty string, but a mainPrice without
		// price throws and triggers the fallback in resolveFeiZhu.
		if (aidedPrice.has("price") && aidedPrice.getString("price") != null) {
			String oldPrice = aidedPrice.getString("price");
			if (oldPrice != null) {
				bean.setOldPrice(oldPrice);
			}
		} else {
			bean.setOldPrice("");
		}
		if (data1.has("mainPrice") && data1.getJSONObject("mainPrice") != null) {
			JSONObject mainPrice = data1.getJSONObject("mainPrice");
			String newPrice = mainPrice.getString("price");
			if (newPrice != null) {
				bean.setNewPrice(newPrice);
				TvBuyLog.e("GoodType.FEIZHU price3", newPrice);
			}
		} else
			bean.setNewPrice("");
	}

	private void resolveFeiZhuService(String result, FeiZhuBean bean)
			throws JSONException {
		JSONObject obj = new JSONObject(result);
		JSONArray services = obj.getJSONObject("services").getJSONObject("data").getJSONArray("cells");
		List<String> serviceList = new ArrayList<String>();
		// A cell without title is skipped on its own and the other titles are still collected.
		for (int i = 0; i < services.length(); i++) {
			try {
				serviceList.add(((JSONObject) services.get(i)).getString(
						"title"));
			} catch (JSONException e) {
				e.printStackTrace();

			}
		}
		bean.setService(serviceList);
	}

	private String getSoldCount(String soldCount) {
		// Example: "月售1,234笔" splits on 月售 into "" and "1,234笔", then on 笔 into "1,234", and
		// removing commas gives "1234". Text without 月售 makes index 1 throw, which the caller
		// catches as IndexOutOfBoundsException.
		String[] soldCount2 = soldCount.split("月售");
		String[] str = soldCount2[1].split("笔");
		String str2 = "";
		if (str[0].contains(",")) {
			String[] str3 = str[0].split(",");
			for (int j = 0; j < str3.length; j++) {
				str2 += str3[j];
			}
			return str2;
		} else
			return str[0];
	}

	private void resolveFeiZhuText(JSONObject object, FeiZhuBean bean)
			throws JSONException {
		// Without buyBanner no button text is set; when present, both buyButtonDesc and carDesc
		// must exist or JSONException sends resolveFeiZhu to its fallback, and empty values are
		// not stored.
		if (object.has("buyBanner")) {
			JSONObject buybanner = object.getJSONObject("buyBanner");
			if (buybanner != null) {
				JSONObject data = buybanner.getJSONObject("data");
				String buyBannerText = data.getString("buyButtonDesc");
				String carBannerText = data.getString("carDesc");
				if (!buyBannerText.equals("")) {
					bean.setBuyText(buyBannerText);
				}
				if (!carBannerText.equals("")) {
					bean.setCartText(carBannerText);
				}
			}
		}
	}
}
