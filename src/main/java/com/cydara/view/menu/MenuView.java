/*
 * Shows and hides the TV menu panel, a FrameLayout in the main activity, and turns remote keys
 * into menu actions. The panel's content is a swappable fragment, reset to the settings list on
 * every show. hide starts the hide animation, and this class, as its listener, removes the current
 * fragment and hides the panel when it ends. currentFragment records what showFragment placed
 * last, for that removal and for the Enter key.
 */
package com.cydara.view.menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.SeldanixView;

public class MenuView extends SeldanixView implements Animation.AnimationListener {

    private MainActivity mainActivity;
    private FrameLayout menuContent;
    /**
     * Set by showFragment and set back to null in onAnimationEnd once the fragment is removed.
     */
    private Fragment currentFragment;

    private SettingFragment settingFragment;

    public MenuView(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        menuContent = (FrameLayout) this.mainActivity.findViewById(R.id.fl_menu_content);
        settingFragment = new SettingFragment();
    }

    public void show() {
        Animation animShow = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_menu_show);
        menuContent.setVisibility(View.VISIBLE);
        showFragment(settingFragment);
        menuContent.startAnimation(animShow);
    }

    public void showFragment(Fragment fragment) {
        currentFragment = fragment;
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_menu_content, fragment);
        // Unlike commit, commitAllowingStateLoss does not throw when the activity has already
        // saved its state.
        transaction.commitAllowingStateLoss();
    }

    public void hide() {
        Animation animHide = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_menu_hide);
        // Removal and hiding wait for onAnimationEnd, so the content stays visible while it
        // animates out.
        animHide.setAnimationListener(this);
        menuContent.startAnimation(animHide);
        mainActivity.focusMoveTo(null);
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();
        transaction.remove(currentFragment);
        transaction.commitAllowingStateLoss();
        currentFragment = null;
        menuContent.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * Returns true for each handled key, including up and down, which do nothing here, and false
     * for any other key.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        Log.d("MenuView", "onKeyDown");
        boolean flag = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                flag = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                flag = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Left and right always go to the settings fragment, whatever is shown; it ignores
                // out-of-range positions such as -1 or -999.
                settingFragment.onLeftClick(settingFragment.getSelectedPosition());
                flag = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                settingFragment.onRightClick(settingFragment.getSelectedPosition());
                flag = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                mainActivity.getChannelController().setState(0);
                mainActivity.clearCurrentSeldanixView();
                flag = true;
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Playback stops and the source controller is released before the install, and
                // then the menu closes as it does on Back.
                if(currentFragment instanceof VersionUpdateFragment){
                    mainActivity.getLivePlayer().stop();
                    mainActivity.getSourceController().release();
                    ((VersionUpdateFragment) currentFragment).installApk();
                    mainActivity.getChannelController().setState(0);
                    mainActivity.clearCurrentSeldanixView();
                }
                flag = true;
                break;
        }
        return flag;
    }

    public void refresh() {
        settingFragment.refreshChange();
    }
}
