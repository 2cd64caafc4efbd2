package com.yunos.tvbuyview;

import java.util.List;

public interface OperationTaoBao {

	/**
	 * 获取商品详情<br>
	 * 返回商品详情结果：调用 {@link #setOnRequestItemsTimelineListener(RequestItemsTimelineListener)}
	 * 
	 * @param id
	 * @param vid
	 * @param cid
	 * @param catId
	 * @param catName
	 * @param contentId
	 * @param templateId
	 * @param cbch
	 * @param isTVH
	 * @param topicCode
	 * @param tags 该参数为视频关联的tag（用逗号分割）。如果要请求淘宝电影的商品视频，
	 * 							请在 tags<List> 参数中增加一个值为“YOKU_MOVIE” 的字符串对象。
	 */
	public void getItemsTimeline(String id, String vid, String cid, String catId,
			String catName, String contentId, String templateId, String cbch,
			int isTVH, String topicCode, List<String> tags);
	
	/**
	 * 获取商品详情
	 * 返回商品详情结果：调用 {@link #setOnRequestItemsTimelineListener(RequestItemsTimelineListener)}
	 * @param topicCode	直播topic code
	 */
	public void getItemsTimelineFormLive(String topicCode, String cbch);
	
	/**
	 * Looks up the cached timeline entry whose start time equals startTime and requests its goods.
	 * It does nothing, with no callback, when no entry from the last timeline response matches.
	 */
	public void timerActivate(long startTime,String title,String vid);
	
	/**
	 * @deprecated use{@link #timerActivate(long startTime,String title,String vid)} instead 方法已废弃，
	 * 					由于startTime类型由int改成long,方法也改为{@link #timerActivate(long startTime,String title,String vid)}
	 * @param startTime
	 * @param title
	 * @param vid
	 */
	@Deprecated
	public void timerActivate(int startTime,String title,String vid);
	
	/**
	 * 设置回调，用于获取商品时间线或者因网络或其他原因导致调用失败<br>
	 * 回调无论成功失败都会调用一次，失败时回调 onFail，errorMsg为错误信息<br>
	 * @param listener
	 * 
	 */
	public void setOnRequestItemsTimelineListener(RequestItemsTimelineListener listener);

	/**
	 * 设置回调，用于获取商品时间线或者因网络或其他原因导致调用失败<br>
	 * 回调无论成功失败都会调用一次，失败时回调 onFail，errorMsg为错误信息<br>
	 * @deprecated use{@link #setOnRequestItemsTimelineListener(RequestItemsTimelineListener)}
	 * 
	 * @param listener
	 */
	@Deprecated
	public void setOnRequestListener(RequestListener listener);
	
	/**
	 * Receives the outcome of the goods request sent by timerActivate. It is not called for the
	 * timeline requests.
	 */
	public void setRequestItemsListener(RequestItemsListener listener);

	/**
	 * used to clear the cached timeline data<br>
	 */
	public void clearData();

	/**
	 * Start times arrive as Long values parsed from the cached timeline, in response order.
	 */
	public interface RequestItemsTimelineListener {
		/**
		 * 获取商品详情成功<br>
		 * 
		 * @param timelineList
		 *            timeline列表
		 */
		public void onRequestDone(List<Long> timelineList);

		/**
		 * 
		 * @param id
		 *           请求对应的id
		 * @param errorMsg
		 */
		public void onFail(String id, String errorMsg);

	}

	/**
	 * Start times are parsed as int here, so a start time beyond int range cannot be delivered
	 * through this listener.
	 */
	public interface RequestListener {
		/**
		 * 获取商品详情成功<br>
		 * 
		 * @param timelineList
		 *            timeline列表
		 */
		public void onRequestDone(List<Integer> timelineList);
        /**
         *
         * @param id
         *           请求对应的id
         * @param errorMsg
         */
		public void onFail(String id, String errorMsg);
	}
	
	public interface RequestItemsListener{
		
		public void onGetItemsSuccess();
		
		public void onGetitemsFail();
		
	}

}
