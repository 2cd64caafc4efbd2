/*
 * Shows a playback prompt fragment over the full content area and handles remote keys while it is
 * up. Callers set the text, date and offsets, then call show, which resizes the shared content
 * container and replaces its fragment. hide cancels pending UI messages 10 and 11 and removes the
 * fragment. The activity routes keys to handleKeyEvent, while onKey, set on the fragment, restarts
 * the five-second timer for message 10.
 */
package com.cydara.view.playback;

import android.os.Build;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

import java.util.Date;

public class PlayBackPromptView extends SeldanixView implements View.OnKeyListener {
  private MainActivity activity;
  private FrameLayout container;
  private PlayBackPromptFragment promptFragment;
  private String promptText;
  private Date promptDate;
  private int offsetX;
  private int offsetY;
  
  public PlayBackPromptView(final MainActivity activity) {
    this.activity = activity;
    container = (FrameLayout)this.activity.findViewById(R.id.fl_fragment_content);
  }
  
  public void show() {
    // The shared container is stretched to full size and switched from centered to horizontally
    // centered. removeRule needs API 17; before that, adding the rule with 0 clears it.
    final RelativeLayout.LayoutParams containerParams = (RelativeLayout.LayoutParams)container.getLayoutParams();
    containerParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
    containerParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      containerParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
    } else {
      containerParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
    }
    containerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    container.setLayoutParams(containerParams);
  
    promptFragment = new PlayBackPromptFragment();
    promptFragment.setDate(promptDate);
    promptFragment.setOnKeyListener(this);
    promptFragment.setPromptText(promptText);
    promptFragment.setOffsetX(offsetX);
    promptFragment.setOffsetY(offsetY);
    
    final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.fl_fragment_content, promptFragment);
    // commitAllowingStateLoss lets the prompt show even after the activity's state is saved, where
    // commit would throw.
    transaction.commitAllowingStateLoss();
  }
  
  public void hide() {
    activity.getUIHandler().removeMessages(10);
    activity.getUIHandler().removeMessages(11);
    // Offsets are reset so the next show starts at zero unless setOffset is called again.
    offsetX = 0;
    offsetY = 0;
    if (promptFragment != null) {
      final FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
      transaction.remove(promptFragment);
      promptFragment = null;
      transaction.commitAllowingStateLoss();
    }
  }
  
  public void setPromptText(final String promptText) {
    this.promptText = promptText;
  }
  
  public boolean handleKeyEvent(final int keyCode, final KeyEvent event) {
    // Keys are consumed unless they reach the default branch. Left and right are swallowed with no
    // action here, because their timer is reset in onKey.
    boolean consumed = true;
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_CENTER:
      case KeyEvent.KEYCODE_ENTER:
      case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
        // Resuming schedules message 10 five seconds later, while pausing only cancels it, so
        // nothing is pending while paused.
        if (activity.isRenderStarted()) {
          activity.getUIHandler().removeMessages(10);
          if (activity.getLivePlayer().isPause()) {
            activity.getUIHandler().sendEmptyMessageDelayed(10, 5000L);
            activity.getLivePlayer().start();
          } else {
            activity.getLivePlayer().pause();
          }
        }
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        break;
      case KeyEvent.KEYCODE_MENU:
        activity.showMenu();
        activity.getChannelController().setMode(2);
        break;
      default:
        consumed = false;
        break;
    }
    return consumed;
  }
  
  public void setOffset(final int offsetX, final int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
    // Offsets are kept for the next show and are also pushed to the fragment if it is already
    // showing.
    if (promptFragment != null) {
      promptFragment.setOffset(this.offsetX, this.offsetY);
    } 
  }
  
  @Override
  public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          activity.getUIHandler().removeMessages(10);
          activity.getUIHandler().sendEmptyMessageDelayed(10, 5000L);
          break;
        default:
          break;
      }
    }
    // Returning false leaves the key to the fragment's own handling after the timer is reset.
    return false;
  }
  
  public void setDate(final Date date) {
    this.promptDate = date;
  }
}
