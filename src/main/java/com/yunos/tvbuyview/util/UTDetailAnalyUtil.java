/*
 * Named tracking points for the detail, SKU, login, address and payment screens. Each method picks
 * a fixed name and sends it either as a control hit through utContronlClick or as a custom hit
 * through utCustomHit; both attach a fresh map from getMap. getMap reads the item id and name from
 * the InnerDirectAction registered with set, held only weakly, and adds a login flag. The "Login"
 * suffix does not pick the path: utSkuViewCreateLogin sends a control hit while the other ...Login
 * methods send custom hits.
 */
package com.yunos.tvbuyview.util;

import com.ali.auth.third.core.service.impl.CredentialManager;
import com.yunos.tvbuyview.fragments.InnerDirectAction;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * @类描述 详情中ut统计的描述
 */
public class UTDetailAnalyUtil {
	
	/**
	 * The weak reference means registering an action does not keep it alive. Once it is collected,
	 * hits carry no item fields.
	 */
	private static WeakReference<InnerDirectAction>	action;
	
	public static void set(InnerDirectAction directAction) {
		// Each call replaces the previous action; passing null leaves a reference that yields
		// null.
		action = new WeakReference<InnerDirectAction>(directAction);
	}
	
	/**
	 * 当点出拍立淘的时候统计ut
	 */
	public static void utPictureSearch() {
		// This method skips getMap, so the map has no item or isLogin keys. Only the type,
		// programName and model keys added by UTAnalyUtils are sent.
		Map<String, String> map = new HashMap<String, String>();
		String name = "itemSearch";
		UTAnalyUtils.utCustomHit(name, map);
	}
	
	/**
	 * 当点击广告查看详情时进行控件的埋点统计
	 */
	public static void utADVList() {
		String contronlName = "list";
		utContronlClick(contronlName);
	}
	
	/**
	 * 当点击广告图片的时候进行控件的埋点统计
	 */
	public static void utADVViewItemClick() {
		String contronlName = "list_p";
		utContronlClick(contronlName);
	}
	
	/**
	 * 详情主页登陆的控件的埋点
	 */
	public static void utDetailLogin() {
		String name = "detail";
		utCustomHit(name);
	}
	
	/**
	 * 详情在点击添加购物车时的控件的埋点统计
	 */
	public static void utDetailAddBagClick() {
		String contronlName = "detail_cart";
		utContronlClick(contronlName);
	}
	
	/**
	 * 详情在点击立即购买的控件的埋点统计
	 */
	public static void utDetailToBuy() {
		String contronlName = "detail_buy";
		utContronlClick(contronlName);
	}
	
	/**
	 * 扫码登陆页面的登陆超时的埋点
	 */
	public static void utQRCodeLoginOverTime() {
		String name = "login_overtime";
		utCustomHit(name);
	}
	
	/**
	 * 扫码登陆页面的埋点
	 */
	public static void utQRCodePage() {
		String name = "login";
		utCustomHit(name);
	}
	
	/**
	 * 登陆成功后skuview界面的埋点
	 */
	public static void utSkuViewLoginSuccess() {
		String name = "login_success";
		utCustomHit(name);
	}
	
	/**
	 * skuview中的添加购物车界面所进行的埋点
	 */
	public static void utSkuViwShopCartLogin() {
		String name = "sku_cart";
		utCustomHit(name);
	}
	
	/**
	 * skuview中的添加购物车界面点击购买所进行的埋点
	 */
	public static void utSkuViewShopCartClick() {
		String contronlName = "sku_cart_button";
		utContronlClick(contronlName);
	}
	
	/**
	 * skuview中的购买界面所进行的埋点
	 */
	public static void utSkuViewCreateLogin() {
		String name = "sku_buy";
		utContronlClick(name);
	}
	
	/**
	 * skuview中的购买界面的确定按钮所进行的控件的埋点
	 */
	public static void utSkuViewCreateClick() {
		String contronlName = "sku_buy_button";
		utContronlClick(contronlName);
	}
	
	/**
	 * address界面所进行的埋点
	 */
	public static void utAddressLogin() {
		String name = "login_address";
		utCustomHit(name);
	}
	
	/**
	 * address界面button点击的埋点统计
	 */
	public static void utAddressViewClick() {
		String contronlName =  "login_address_button";
		utContronlClick(contronlName);
	}
	
	/**
	 * 二维码界面所进行的埋点
	 */
	public static void utQRPayViewLogin() {
		String name = "scan";
		utCustomHit(name);
	}
	
	/**
	 * 二维码扫码失败
	 */
	public static void utQRPayViewFail() {
		String name = "scan_fail";
		utCustomHit(name);
	}
	
	/**
	 * 二维码扫码超时
	 */
	public static void utQRPayViewOver() {
		String name = "scan_over";
		utCustomHit(name);
	}
	
	/**
	 * QRPayView 扫码支付成功所进行的埋点
	 */
	public static void utQRPaySuccess() {
		String name = "pay_success";
		utCustomHit(name);
	}
	
	/**
	 * QRPayView 确认所进行的控件的埋点
	 */
	public static void utQRPaySuccessClick() {
		String contronlName = "pay_button";
		utContronlClick(contronlName);
	}
	
	/**
	 * 添加一键购买的时候所执行的埋点
	 */
	public static void utOneKeyAddBagClick() {
		// The leading underscore becomes part of the name: with page "bkbmSDK", the listener's
		// event name is "bkbmSDK_list_p_cart".
		String contronlName =  "_list_p_cart";
		utContronlClick(contronlName);
	}
	
	/**
	 * 一键购买时SKuview中添加购物车所执行的埋点
	 */
	public static void utOneKeyAddBagToSkuClick() {
		String contronlName = "_sku_AddCartFail";
		utContronlClick(contronlName);
	}
	
	/**
	 * 小游戏入口的埋点
	 */
	public static void utListGameEntranceClikc() {
		String controlName = "_list_GameEntrance_p";
		utContronlClick(controlName);
	}
	
	/**
	 * 统计控件点击事件
	 * @param contronlName 控件名称
	 */
	public static void utContronlClick(String contronlName) {
		UTAnalyUtils.utbcContronl(contronlName, getMap());
	}
	
	/**
	 * 统计自定义事件时的函数体
	 * @param name 事件名称
	 */
	public static void utCustomHit(String name) {
		UTAnalyUtils.utCustomHit(name, getMap());
	}
	
	/**
	 * 获得所需的参数
	 */
	public static  Map<String, String> getMap() {
		Map<String, String> map = new HashMap<String, String>();
		String item_id = "";
		String item_name = "";
		// This guards both cases: no action set yet, or the action already collected.
		if (action != null && action.get() != null) {
			item_id = action.get().getItemId();
			item_name = action.get().getItemName();
		}
		// A null or empty id or name is left out of the map rather than sent as an empty value.
		if (!android.text.TextUtils.isEmpty(item_id)) {
			map.put("item_id", item_id);
		}
		if (!android.text.TextUtils.isEmpty(item_name)) {
			map.put("item_name", item_name);
		}
		// isLogin is always present, as "1" for a valid CredentialManager session and "0"
		// otherwise.
		if (CredentialManager.INSTANCE.isSessionValid()) {
			map.put("isLogin", "1");
		} else {
			map.put("isLogin", "0");
		}
		return map;
	}
}
