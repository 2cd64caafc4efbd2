/*
 * Fetches a video's or a live topic's product timeline through the Mtop network client, caches the
 * parsed TimeLine entries, and reports their start times to whichever listeners are registered.
 * timerActivate later finds a cached entry by its start time, requests that entry's product
 * details, and hands the result to the InnerDirectAction, which shows either a game or a product
 * list. The timeLines field is the shared state: each successful timeline response replaces it,
 * clearData empties it, and until a fetch succeeds timerActivate finds no match and returns.
 * Listeners must be set before a response arrives to receive it.
 */
package com.yunos.tvbuyview;

import android.util.Log;

import com.alibaba.baichuan.android.trade.adapter.mtop.AlibcMtop;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkClient;
import com.alibaba.baichuan.android.trade.adapter.mtop.NetworkResponse;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.model.TimeLine;
import com.yunos.tvbuyview.request.RequestDetail;
import com.yunos.tvbuyview.request.RequestTimeLine;
import com.yunos.tvbuyview.request.RequestTimeLineFromLive;
import com.yunos.tvbuyview.util.ContentsConst;
import com.yunos.tvbuyview.util.JsonResolver;
import com.yunos.tvbuyview.util.TvBuyLog;
import com.yunos.tvbuyview.util.UTAnalyUtils;
import com.yunos.tvbuyview.util.UTDetailAnalyUtil;

import java.util.ArrayList;
import java.util.List;

class OperationTaoBaoImp implements OperationTaoBao {
    private static final String TAG = "OperationTaoBaoImp";

    /**
     * Starts as an empty list; the null checks in the loops and in getTimeline allow for the
     * resolver handing back null.
     */
    private List<TimeLine> timeLines;
    private InnerDirectAction mAction;
    /**
     * Legacy listener that receives start times as Integer; runs alongside
     * mRequestItemsTimelineListener, and both are notified when both are set.
     */
    private RequestListener mListener;
    private RequestItemsTimelineListener mRequestItemsTimelineListener;
    private RequestItemsListener requestItemsListener;

    OperationTaoBaoImp(InnerDirectAction actionImp) {
        timeLines = new ArrayList<TimeLine>();
        mAction = actionImp;
    }

    @Override
    public void getItemsTimelineFormLive(final String topicCode,final String cbch) {
        
    	// Records an analytics page update keyed by topicCode before the request goes out.
    	UTAnalyUtils.utUpdatePage(mAction.getContext(), "zalririaLive", topicCode,cbch);
    	
        final AlibcMtop mtop = AlibcMtop.getInstance();

        RequestTimeLineFromLive request = new RequestTimeLineFromLive(
                mAction.getAppKey(), topicCode,cbch);

        TvBuyLog.v(TAG, "getItemsTimelineFormLive.request = " + request.toString());

        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {

            @Override
            public void onSuccess(int requestType, NetworkResponse response) {
                String responseJson = response.jsonData;
                TvBuyLog.i(TAG, "getItemsTimelineFormLive  = " + responseJson);
                // Replaces the whole cache, so timerActivate matches only against the most recent
                // successful response.
                timeLines = JsonResolver.resolveTimeLine(responseJson);

                List<Integer> timelineList = new ArrayList<Integer>();
                List<Long> longTimeLineList = new ArrayList<Long>();

                if (null != mListener) {
                    for (int i = 0; null != timeLines && i < timeLines.size(); i++) {
                        long startTime = Long.parseLong(timeLines.get(i).getStartTime());
                        // Values outside int range are left out of the legacy list; for example
                        // 3000000000 exceeds Integer.MAX_VALUE (2147483647), so it reaches only
                        // the Long list.
                        if (startTime >= Integer.MIN_VALUE && startTime <= Integer.MAX_VALUE) {
                            timelineList.add((int) startTime);
                        }
                    }
                    // Called even when no entries were parsed, in which case the list is empty.
                    mListener.onRequestDone(timelineList);
                }
                if (null != mRequestItemsTimelineListener) {
                    for (int i = 0; null != timeLines && i < timeLines.size(); i++) {
                        longTimeLineList.add(Long.parseLong(timeLines.get(i).getStartTime()));
                    }
                    mRequestItemsTimelineListener.onRequestDone(longTimeLineList);
                }

            }

            @Override
            public void onError(int requestType, NetworkResponse response) {
                if (null != mListener) {
                    // The failure id is topicCode and cbch joined with no separator, e.g. "abc"
                    // and "tv1" give "abctv1".
                    mListener.onFail(topicCode+cbch, response.errorMsg);
                }
                if (null != mRequestItemsTimelineListener) {
                    mRequestItemsTimelineListener.onFail(topicCode + cbch, response.errorMsg);
                }
                TvBuyLog.e(TAG, "getItemsTimelineFormLive error : errorCode :" + response.errorCode
                        + ", errorMsg :" + response.errorMsg);
            }
        }, request);
    }

	@Override
	public void getItemsTimeline(final String id, final String vid, final String cid,
			final String catId, final String catName, final String contentId,
			final String templateId, final String cbch, final int isTVH,
			final String topicCode, final List<String> tags) {
		
		// Same flow as the live variant, but the analytics call is keyed by vid.
		UTAnalyUtils.utUpdatePage(mAction.getContext(), "zalriria", vid,cbch);
		
        final AlibcMtop mtop = AlibcMtop.getInstance();

        RequestTimeLine request = new RequestTimeLine(mAction.getAppKey(), id,
                vid, cid, catId,  catName, contentId,  templateId, cbch,
                isTVH, topicCode,  tags);

        TvBuyLog.v(TAG, "getItemsTimeline.request = " + request.toString());

        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {

            @Override
            public void onSuccess(int requestType, NetworkResponse response) {
                String responseJson = response.jsonData;
                TvBuyLog.i(TAG, "getItemsTimeline  = " + responseJson);
                // A later call's response overwrites an earlier one's, whichever order the
                // responses arrive in.
                timeLines = JsonResolver.resolveTimeLine(responseJson);
                
                
                List<Integer> timelineList = new ArrayList<Integer>();
                List<Long> longTimeLineList = new ArrayList<Long>();

                if (null != mListener) {
                    for (int i = 0; null != timeLines && i < timeLines.size(); i++) {
                        long startTime = Long.parseLong(timeLines.get(i).getStartTime());
                        if (startTime >= Integer.MIN_VALUE && startTime <= Integer.MAX_VALUE) {
                            timelineList.add((int) startTime);
                        }
                    }
                    
                    mListener.onRequestDone(timelineList);
                }
                if (null != mRequestItemsTimelineListener) {
                    for (int i = 0; null != timeLines && i < timeLines.size(); i++) {
                    	longTimeLineList.add(Long.parseLong(timeLines.get(i).getStartTime()));
                    }
                    mRequestItemsTimelineListener.onRequestDone(longTimeLineList);
                }

            }

            @Override
            public void onError(int requestType, NetworkResponse response) {
                if (null != mListener) {
                    // The failure id is the caller's id argument as given.
                    mListener.onFail(id, response.errorMsg);
                }
                if (null != mRequestItemsTimelineListener) {
                    mRequestItemsTimelineListener.onFail(id,response.errorMsg);
                }
                TvBuyLog.e(TAG, "getItemsTimeline error : errorCode :" + response.errorCode + ", errorMsg :"
                        + response.errorMsg);
            }
        }, request);
		
	}
	
	@Override
    public void setOnRequestItemsTimelineListener(RequestItemsTimelineListener listener) {
		mRequestItemsTimelineListener = listener;
	}

	@Override
	public void setOnRequestListener(RequestListener listener) {
		mListener = listener;
	}
	
	public void setRequestItemsListener(RequestItemsListener listener) {
		requestItemsListener = listener;
	}

	@Override
	public void timerActivate(int startTime,String title,String vid) {
		// Widens to long and delegates, so both overloads share one lookup and request path.
		timerActivate((long)startTime, title, vid);
	}
	
	
	@Override
    public void timerActivate(long startTime, String title, String vid) {
        // Needs an exact match with a cached start time, so startTime should be one of the values
        // from the last onRequestDone list.
        TimeLine timeLine = getTimeline(startTime);
        if (null == timeLine) {
            return;
        }
        final AlibcMtop mtop = AlibcMtop.getInstance();
        // An entry whose q and id are both empty gives nothing to look up, so no request is sent.
        if(timeLine.getQ().equals("") && timeLine.getId().equals("")){
            return ;
        }
        // The detail request is built from the entry's q and id and tagged as a timeline request
        // type.
        RequestDetail request = new RequestDetail(mAction.getAppKey(), null,
                timeLine.getQ(), timeLine.getId(), "",
                ContentsConst.REQUEST_TYPE_TIMELINE);
        TvBuyLog.v(TAG, "timerActivate.request = " + request.toString());
        mtop.sendRequest(new NetworkClient.NetworkRequestListener() {
            @Override
            public void onSuccess(int requestType, NetworkResponse response) {
                String responseJson = response.jsonData;
                TvBuyLog.v(TAG, "timerActivate.response = " + responseJson);
                // Success is reported before the response is parsed, so the listener fires even if
                // the parsed list turns out empty.
                if (null != requestItemsListener) {
                	requestItemsListener.onGetItemsSuccess();
                }
                List<GoodItem> itemList = JsonResolver.resolveHuDong(responseJson,mAction.isHorizontalLayout());
                // Only a single item of type "gameTiger" opens the game view; one ordinary item,
                // several items, or a null list all go to showGoodList.
                if (null != itemList && itemList.size() == 1) {
                    GoodItem item = itemList.get(0);
                    if ("gameTiger".equals(item.getType())) {
                        UTDetailAnalyUtil.utListGameEntranceClikc();//UT
                        mAction.showTvGame(item.getgId());
                    } else {
                        mAction.showGoodList(itemList);
                    }
                } else {
                	mAction.showGoodList(itemList);
                }

            }

            @Override
            public void onError(int requestType, NetworkResponse response) {
                if (null != requestItemsListener) {
                	requestItemsListener.onGetitemsFail();
                }
                // Failures are logged here and reported only through requestItemsListener; the
                // timeline listeners are not called.
                Log.e(TAG, "获取商品列表失败 errorMsg = " + response.errorMsg+"--errorCode ="+response.errorCode);
            }
        }, request);
    }

	/**
	 * Linear scan that parses each stored start time; with duplicate start times the first entry
	 * wins.
	 */
	private TimeLine getTimeline(long startTime){
		if(null == timeLines || timeLines.size() == 0 ) return null;
		TimeLine result = null;
		for(int i = 0;i < timeLines.size();i++){
		    if (Long.parseLong(timeLines.get(i).getStartTime()) == startTime) {
				result = timeLines.get(i);
				break;
			}
		}
		return result;
	}
	
	@Override
	public void clearData(){
		// Empties the existing list in place instead of replacing it, so the next timerActivate
		// returns early until a new timeline arrives.
		if(null != timeLines){
			timeLines.clear();
		}
	}

}
