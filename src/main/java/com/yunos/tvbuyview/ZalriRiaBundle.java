package com.yunos.tvbuyview;

import android.view.ViewGroup;

import com.ali.auth.third.login.callback.LogoutCallback;

/**
 * 淘宝呼栋SDK Bundle
 */
public interface ZalriRiaBundle {

	/**
	 * 显示在父view上。<br>
	 * 
	 * @param parentView
	 *            显示的根View
	 */
	void attachToView(ViewGroup parentView);
	
	/**
	 * 设置是否显示入场动画与退场动画
	 * @param enabled
	 */
	void enableAnimation(boolean enabled);

	/**
	 * 是否处于显示状态
	 * 
	 * @return
	 */
	boolean isShowing();

	/**
	 * 通知呼栋模块自身消失
	 * 
	 * @param showAnimation
	 */
	void disappear(boolean showAnimation);
	
	/**
	 * 退出登录，注销账号
	 */
	void userLogOut(LogoutCallback callback);
	
	/**
	 * 获取淘宝昵称
	 */
	String getUserNick();

	/**
	 * set TV Entrance appKey
	 *  
	 * @param appKey
	 */
	void setAppKey(String appKey);

	/**
	 * set TV Model
	 *  
	 * @param deviceModel
	 */
	void setDeviceModel(String deviceModel);

	// 布局样式相关设置

	/**
	 * 设置横竖屏<br>
	 * 
	 * @param vertical
	 *            横竖屏切换
	 */
	void setOrientation(boolean vertical);

	/**
	 * 横屏模式下，View整个Layout设置离底部多远
	 *
	 * @param distance，单位是像素
	 */
	void setHoriBottomMargin(int distance);

	/**
	 * 竖屏模式下，View整个Layout设置离左边多远
	 *
	 * @param padding，单位是像素
	 */
	void setVerticalLeftPadding(int padding);

	/**
	 * 竖屏模式下，View整个Layout设置离右边多远
	 * 
	 * @param padding，单位是像素
	 */
	void setVerticalRightPadding(int padding);

	/**
	 * 竖屏模式下，View整个Layout的顶部距离底边的距离
	 *
	 * @param distance，单位是像素
	 */
	void setVerticalBottomPadding(int distance);

	/**
	 * 竖屏模式下，View整个Layout的顶部距离顶边的距离
	 *
	 * @param padding，单位是像素
	 */
	void setVerticalTopPadding(int padding);

	/**
	 * 竖屏模式下，设置视图显示居右<br>
	 * false：居左，true：居右
	 */
	void setVerticalGravityRight(boolean gravityRight);

	/**
	 * 标题设置<br>
	 *
	 * @param title
	 */
	void setTitle(String title);

	/**
	 * 左边悬浮层背景资源<br>
	 * */
	void setFloatLayerBackground(int resourceId);

	/**
	 * 竖屏加载背景资源<br>
	 * 注意:只针对竖屏
	 *
	 * @param backgroundResId
	 *            背景资源ID
	 */
	void setVerticalBackground(int backgroundResId);

	/**
	 * 组件自动消失设置<br>
	 * 
	 * @param duration
	 *            组件自动消失的时间
	 */
	void setAutoDismissDuration(int duration);

	/**
	 * 本地化windows 类型<br>
	 * 
	 * @param type
	 */
	void setWindowsType(int type);
	
	/**
	 * 返回获取商户详情及获取购买链接功能的代理类
	 * @return
	 */
	OperationTaoBao getOperationTabBao();
	
	/**
	 * 返回拍照购功能的代理类
	 * @return
	 */
	OperationImageSearch getOperationImageSearch();
	
	/**
	 * Dialog界面UI全局参数设置
	 * @param ratio
	 */
	void setContentUIRatio(float ratio);
	
	/**
	 * Registered through setOnUIStatusLister. onShow reports that the view is shown, and onDismiss
	 * reports that it is dismissed.
	 */
	public interface OnUIStatusListener {
		void onShow();
		void onDismiss(boolean isAnimation);
	}
	/**
	 * 设置UI事件监听器
	 * @param listener
	 */
	void setOnUIStatusLister(OnUIStatusListener listener);
	
	/**
	 * 释放内存，节省占用
	 */
	void clearMemory(boolean isOnTrimMemory);
	
	/**
	 * 获取呼栋视图操作模块
	 * @return
	 */
	OperationCustom getOperationCustom();
}
