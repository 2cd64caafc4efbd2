/*
 * Drives a bottom time-shift prompt over the live player: it hosts a prompt fragment, turns left
 * and right key presses into a growing offset back from live time, and toggles pause on center or
 * enter. timeOffset is kept in milliseconds and added to the controller's existing shift offset,
 * and the pair is held between zero and one day. Each seek press restarts two delayed handler
 * messages, sets the fragment's shown time to play time minus timeOffset and refreshes it.
 * setEpgInfo builds the program list handed to the fragment, so it and setSupportTimeShift should
 * run before showPrompt; hide cancels the messages and clears the offset.
 */
package com.cydara.view.timeshift;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.seldanix.live_utils.SeldanixLetvTime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.cydara.model.bean.epg.Epg;
import com.cydara.model.bean.epg.EpgInfo;
import com.cydara.model.bean.epg.Program;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TimeShiftPromptView extends SeldanixView {
    private MainActivity activity;
    private FrameLayout fragmentContainer;
    private TimeShiftPromptFragment fragment;
    private boolean supportTimeShift;
    private JSONArray epgArray;
    private float sizeRatio;
    /**
     * Time of the previous seek press in ms; it starts at zero, so the first press always counts
     * as a fresh press.
     */
    private long lastKeyTime;
    /**
     * Rapid presses in a row, capped at 20; drives seekStep.
     */
    private int keyRepeatCount;
    /**
     * Multiplier of 10 seconds per press.
     */
    private int seekStep = 1;
    //相对当前时间的进度偏移，单位为毫秒
    private long timeOffset;

    public TimeShiftPromptView(MainActivity activity) {
        this.activity = activity;
        sizeRatio = this.activity.getSizeRatio();
        // Needs the activity's layout to be set already, since the container is looked up once
        // here.
        fragmentContainer = (FrameLayout) this.activity.findViewById(R.id.fl_fragment_content);
    }

    public void showPrompt() {
        // Width -1 is MATCH_PARENT; height is 270 base units scaled by the screen ratio, pinned to
        // the bottom.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, (int) (sizeRatio * 270));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        fragmentContainer.setLayoutParams(layoutParams);

        // A new fragment is built on every call and seeded with the current play time, program
        // list and support flag; the current timeOffset is not applied to it.
        fragment = new TimeShiftPromptFragment();
        fragment.setTime(activity.getSourceController().getPlayTime());
        fragment.setEpg(epgArray);
        fragment.setSupportTimeShift(supportTimeShift);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fl_fragment_content, fragment);
        // Allows committing after the activity has saved its state, at the cost of the change not
        // being restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void hide() {
        activity.getUIHandler().removeMessages(9);
        activity.getUIHandler().removeMessages(8);
        // Reset here so the next prompt starts at the controller's current shift with no pending
        // offset.
        timeOffset = 0;
        if (fragment != null) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(fragment);
            fragment = null;
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private static final long ONE_DAY_TIME_MILLIS = 24 * 60 * 60 * 1000L;
    private static final long TYPE_REFRESH_INTERVAL_TIME_MILLS = 200;

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Shift already applied by the source controller, in ms; the bounds below are checked on
        // this plus timeOffset.
        long channelLiveTime = activity.getSourceController().getShiftOffset();

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // The key is consumed even when time shift is unsupported, so it does nothing
                // else.
                if (!supportTimeShift) return true;

                // Message 8 is restarted at 5 s and message 9 at 2 s on every press, so their
                // delays count from the latest press.
                activity.getUIHandler().removeMessages(8);
                activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);

                activity.getUIHandler().removeMessages(9);
                activity.getUIHandler().sendEmptyMessageDelayed(9, 2000);

                // Left moves back in time. Example: channelLiveTime 0, timeOffset 86,395,000 and
                // step 1 adds 10,000 to give 86,405,000, over one day, so it is clamped to
                // 86,400,000. The fragment needs showPrompt to have run, as it is used without a
                // null check.
                if ((timeOffset + channelLiveTime) < ONE_DAY_TIME_MILLIS) {
                    updateSeekStep();
                    timeOffset += seekStep * 10 * 1000L;
                    timeOffset = (timeOffset + channelLiveTime) > ONE_DAY_TIME_MILLIS ?
                            (ONE_DAY_TIME_MILLIS - channelLiveTime) : timeOffset;
                    fragment.setTime(activity.getSourceController().getPlayTime() - timeOffset);
                    fragment.refresh();
                    return true;
                }
                // At a limit the press falls through to the final return true and is still
                // consumed.
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (!supportTimeShift) return true;

                activity.getUIHandler().removeMessages(8);
                activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);

                activity.getUIHandler().removeMessages(9);
                activity.getUIHandler().sendEmptyMessageDelayed(9, 2000);

                // Right moves toward live; the total is clamped at zero, so timeOffset can go
                // negative only down to minus the existing shift.
                if ((timeOffset + channelLiveTime) > 0) {
                    updateSeekStep();
                    timeOffset -= seekStep * 10 * 1000L;
                    timeOffset = (timeOffset + channelLiveTime) < 0 ?
                            (0 - channelLiveTime) : timeOffset;
                    fragment.setTime(activity.getSourceController().getPlayTime() - timeOffset);
                    fragment.refresh();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Pause toggling is limited to source type 1 after rendering has started; other
                // cases just consume the key.
                if (activity.getSourceController().getSourceType() != 1
                        || !activity.isRenderStarted()) return true;

                if (activity.getLivePlayer().isPause()) {
                    // Resuming restarts message 8 at 5 s; pausing cancels it without rescheduling,
                    // so it stays cancelled while paused.
                    activity.getUIHandler().removeMessages(8);
                    activity.getUIHandler().sendEmptyMessageDelayed(8, 5000);
                    activity.getLivePlayer().start();
                    return true;
                } else {
                    activity.getUIHandler().removeMessages(8);
                    activity.getLivePlayer().pause();
                    return true;
                }

            case KeyEvent.KEYCODE_MENU:
                activity.showMenu();
                // Opens the menu on the channel controller's fragment 2.
                activity.getChannelController().showFragment(2);
                return true;
            default:
                // Returning false leaves every other key to the caller.
                return false;
        }

        return true;
    }

    public void resetTimeOffset() {
        timeOffset = 0;
    }

    /**
     * 根据是否持续按压按键更新时间调整幅度（快进和快退）
     */
    private void updateSeekStep() {
        // A press within 200 ms of the previous one counts as held. Counts 1-2 leave the step at
        // 1, 3-4 give 2, 5-7 give 6, 8-11 give 12, 12-14 give 20, 15-17 give 32 and 18-20 give 50,
        // so one press moves at most 500 s. Example: the sixth quick press makes count 6, step 6,
        // a 60 s jump.
        long curTime = System.currentTimeMillis();
        long detTime = curTime - lastKeyTime;
        lastKeyTime = curTime;

        if (detTime < TYPE_REFRESH_INTERVAL_TIME_MILLS) {
            if (keyRepeatCount < 20) {
                keyRepeatCount++;
            }

            if (keyRepeatCount > 17) {
                seekStep = 50;
            } else if (keyRepeatCount > 14) {
                seekStep = 32;
            } else if (keyRepeatCount > 11) {
                seekStep = 20;
            } else if (keyRepeatCount > 7) {
                seekStep = 12;
            } else if (keyRepeatCount > 4) {
                seekStep = 6;
            } else if (keyRepeatCount > 2) {
                seekStep = 2;
            }
        } else {
            // Any slower press resets both, so the next burst starts again from a 10 s step.
            keyRepeatCount = 0;
            seekStep = 1;
        }
    }

    public void setEpgInfo(EpgInfo epgInfo) {
        if (epgInfo != null) {
            try {
                // Created up front so that a parse failure or a missing entry for today ends with
                // epgArray null rather than a partial list.
                epgArray = new JSONArray();
                int keyIndex = -1;
                for (int i = 0; i < epgInfo.getEpgs().size(); i++) {
                    String epgDate = ((Epg) epgInfo.getEpgs().get(i)).getDate();
                    // Today's date string is read on every pass, and an entry matches only on
                    // exact string equality.
                    String dateNow = SeldanixLetvTime.getInstance().getDateString();
                    if (epgDate.equals(dateNow)) {
                        keyIndex = i;
                        break;
                    }
                }

                if (keyIndex == -1) {
                    epgArray = null;
                    return;
                }

                // The previous entry's programs, when one exists, go in before today's, so entries
                // run in date order as long as each day's list is in time order.
                if (keyIndex != 0) {
                    addPrograms(((Epg) epgInfo.getEpgs().get(keyIndex - 1)).getDate(),
                            ((Epg) epgInfo.getEpgs().get(keyIndex - 1)).getPrograms());
                }

                addPrograms(((Epg) epgInfo.getEpgs().get(keyIndex)).getDate(),
                        ((Epg) epgInfo.getEpgs().get(keyIndex)).getPrograms());
            } catch (Exception e) {
                e.printStackTrace();
                epgArray = null;
            }
        } else {
            epgArray = null;
        }
    }

    /**
     * Each program becomes an object with title, the parsed start as a Date under "date" and the
     * raw time string, the keys TimeShiftBar.drawEpg reads. Date and time must join into the
     * yyyy-MM-dd HH:mm pattern, or the ParseException ends the whole build in setEpgInfo.
     */
    private void addPrograms(String dateStr, List<Program> programs) throws ParseException {
        for (int i = 0; i < programs.size(); i++) {
            Program program = programs.get(i);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", program.getTitle());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            Date date = dateFormat.parse(dateStr + " " + program.getTime());
            jsonObject.put("date", date);
            jsonObject.put("time", program.getTime());
            epgArray.add(jsonObject);
        }
    }

    public long getCurrentPlayTime() {
        // Total distance behind live in ms: the controller's shift plus the offset chosen with the
        // arrow keys.
        return activity.getSourceController().getShiftOffset() + timeOffset;
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        this.supportTimeShift = supportTimeShift;
    }
}
