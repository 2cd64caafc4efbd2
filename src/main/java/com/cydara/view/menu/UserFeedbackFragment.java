/*
 * Shows a list of feedback choices and, when one is clicked, sends a report on the current
 * playback state to the server's live/collect endpoint. onCreateView wires the list to this
 * fragment, and onStart gives the list focus. onItemClick builds the JSON payload, swaps the menu
 * to a loading fragment and posts the request. The callback then shows a success or failure text
 * fragment and clears the submitting flag that blocks overlapping clicks.
 */
package com.cydara.view.menu;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.live_utils.DomainDeclare;
import cn.seldanix.process_utils.SystemInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.cydara.util.http.OkHttpUtil;
import com.cydara.util.http.ReqCallBack;
import com.tencent.bugly.crashreport.CrashReport;

public class UserFeedbackFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
  private MainActivity activity;
  private ListView feedbackList;
  private UserFeedbackAdapter adapter;
  /**
   * True from the moment a report is posted until the callback shows its result; while it is set,
   * further clicks are ignored.
   */
  private boolean submitting;
  
  @Nullable
  @Override
  public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
    activity = (MainActivity)getActivity();
    final View view = inflater.inflate(R.layout.fragment_user_feedback, null);
  
    feedbackList = (ListView)view.findViewById(R.id.lv_setting);
    adapter = new UserFeedbackAdapter(activity);
    feedbackList.setAdapter(adapter);
    feedbackList.setOnItemClickListener(this);
    // The selection listener moves the activity's focus highlight, so it is only attached when the
    // activity has that highlight view.
    if (activity.getMainUpView() != null) {
      feedbackList.setOnItemSelectedListener(this);
    }
    return view;
  }
  
  @Override
  public void onStart() {
    super.onStart();
    if (feedbackList != null) {
      // Focus goes to the list on start so D-pad keys move through the choices straight away.
      feedbackList.requestFocus();
    }
  }
  
  @Override
  public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
    if (submitting) {
      return;
    }
    
    final JSONObject object = new JSONObject();
    object.put("types", "metv");
    final String ids;
    // Positions 0 to 4 map to ids "1" to "5", and any other position falls back to "1"; for
    // example, position 7 sends "1".
    switch (position) {
      case 0:
        ids = "1";
        break;
      case 1:
        ids = "2";
        break;
      case 2:
        ids = "3";
        break;
      case 3:
        ids = "4";
        break;
      case 4:
        ids = "5";
        break;
      default:
        ids = "1";
        break;
    }
    object.put("ids", ids);
    object.put("uuid", SystemInfo.getNewUUID(activity));
    object.put("channel", activity.getChannelController().getCurrentChannel().getString("name"));
    // With no current source, the field carries the literal text "null" instead of a play URL.
    if (activity.getSourceController().getCurrentSource() == null) {
      object.put("source", "null");
    } else {
      object.put("source", activity.getSourceController().getCurrentSource().getString("playUrl"));
    }
    object.put("sourcetype", activity.getSourceController().getSourceType());
    object.put("operator", activity.getDataManager().getRegionInfo().getOperator());
    object.put("area", activity.getDataManager().getRegionInfo().getArea());
    object.put("parseversion", activity.getParseManager().getParserVersion());
    object.put("liveversion", CurrentAppVersion.getVersionName(activity));
    object.put("player", activity.getLivePlayer().getPlayerName());
    object.put("platform", Utils.getPlatform(activity));
    
  
    // The flag is set before the request starts, so a second click during the round trip returns
    // early.
    submitting = true;
    activity.getMenuView().showFragment(new LoadingFragment());
    // The ids and payload also go to the crash reporter as a caught exception, so each report is
    // recorded there even if the HTTP post fails.
    final Exception exception = new Exception("ids:" + ids + "\n" + JSON.toJSONString(object));
    CrashReport.postCatchedException(exception);
    OkHttpUtil.post(DomainDeclare.API_DOMAIN + "live/collect", object.toString(), new ReqCallBack() {
      @Override
      public void onSuccess(final Object o) {
        parseFeedbackResult((String)o);
      }
      
      // Success needs a JSON object whose "code" is 0. Unparsable text, a null object, a missing
      // code or any other code all go to onFail; for example, {"code":1} shows the failure text.
      // The null check precedes the comparison because comparing with 0 unboxes the Integer.
      public void parseFeedbackResult(final String result) {
        Log.d("UserFeedbackFragment", "result:" + result);
        final Integer code;
        try {
          final JSONObject resultObject = JSON.parseObject(result);
          code = resultObject == null ? null : resultObject.getInteger("code");
        } catch (RuntimeException e) {
          onFail(e);
          return;
        }
        if (code != null && code == 0) {
          activity.getMenuView().showFragment(TextFragment.Factory.createFeedbackSuccess(activity, position));
          submitting = false;
        } else {
          onFail(new Exception("code:" + code));
        }
      }
      
      @Override
      public void onFail(final Exception e) {
        Log.w("UserFeedbackFragment", "fail:" + e);
        activity.getMenuView().showFragment(TextFragment.Factory.createFeedbackFail(activity));
        // Clearing the flag here, as on success, lets the user submit again after a failure.
        submitting = false;
      }
    });
  }
  
  @Override
  public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
    activity.focusMoveTo(view);
  }
  
  @Override
  public void onNothingSelected(final AdapterView<?> adapterView) {}
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Passing null clears the focus highlight so it does not stay on a row of this destroyed list.
    activity.focusMoveTo(null);
  }
}
