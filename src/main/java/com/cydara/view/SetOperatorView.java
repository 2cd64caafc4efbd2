/*
 * Shows SetOperatorFragment centred in the activity's fragment frame and routes D-pad keys across
 * three focus columns: 0 is the province list, 1 the operator list and 2 the reset button.
 * focusIndex records the current column. It is moved both by handleKey and by onFocusChange, which
 * this view receives because it registers itself as the fragment's focus listener. show must run
 * before handleKey or onFocusChange, since both use the fragment that hide sets back to null.
 */
package com.cydara.view;

import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class SetOperatorView extends SeldanixView implements View.OnFocusChangeListener{
    private MainActivity activity;
    private FrameLayout contentFrame;
    private SetOperatorFragment fragment;
    /**
     * Column the focus is in: 0 province list, 1 operator list, 2 reset button; the confirm button
     * leaves it unchanged.
     */
    private int focusIndex;

    public SetOperatorView(MainActivity activity) {
        this.activity = activity;
        contentFrame = (FrameLayout) this.activity.findViewById(R.id.fl_fragment_content);
    }

    public void show() {
        // Reset to 0 because the fragment puts focus on the province list in onStart.
        focusIndex = 0;

        int width = (int) activity.getResources().getDimension(R.dimen.x872);
        int height = (int) activity.getResources().getDimension(R.dimen.y478);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        contentFrame.setLayoutParams(params);

        // show set operator fragment
        fragment = new SetOperatorFragment();
        // Set before the commit, so the listener is in place when the fragment's onCreateView
        // attaches it.
        fragment.setOnFocusChangeListener(this);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_fragment_content, fragment);
        transaction.commitAllowingStateLoss();
    }

    public void hide() {
        if (fragment != null) {
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            // Cleared so a later show creates a fresh fragment; handleKey and onFocusChange must
            // not run until then.
            fragment = null;
            transaction.commitAllowingStateLoss();
        }
    }

    public boolean handleKey(int keyCode, KeyEvent event) {
        boolean result = true;
        switch (keyCode) {
            // Up and down are reported as handled without any action.
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Leaving the reset button fails when requestOperatorFocus refuses, for example
                // when the confirm button has focus; the key is then reported as unhandled.
                if (focusIndex == 2) {
                    if (fragment.requestOperatorFocus())
                        focusIndex = 1;
                    else
                        result = false;
                } else if (focusIndex == 1) {
                    if (fragment.requestProvinceFocus())
                        focusIndex = 0;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (focusIndex == 0) {
                    if (fragment.requestOperatorFocus())
                        focusIndex = 1;
                } else if (focusIndex == 1) {
                    if (fragment.requestResetFocus())
                        focusIndex = 2;
                } else {
                    result = false;
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                activity.clearCurrentSeldanixView();
                activity.getChannelController().a(0);
                break;

            default:
                result = false;
                break;
        }
        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            if (fragment.getFocusView() != null) {
                // For a list, the highlight goes onto its selected row rather than the whole list;
                // if no row is selected, it stays where it was.
                if (v instanceof ListView) {
                    View selectedView = ((ListView)v).getSelectedView();

                    if (selectedView != null) {
                        fragment.getFocusView().setFocusView(selectedView, 1.0f);
                    }
                } else {
                    fragment.getFocusView().setFocusView(v, 1.0f);
                }
            }

            // Keeps focusIndex in step when focus moves by any means other than handleKey, such as
            // up or down between buttons.
            switch (v.getId()) {
            case R.id.lv_province:
                focusIndex = 0;
                break;

            case R.id.lv_operator:
                focusIndex = 1;
                break;

            case R.id.tv_set_operator_reset_btn:
                focusIndex = 2;
                break;

            default:
                break;
            }
        }

        // Both gaining and losing focus redraw the list, because ProvinceAdapter picks each row's
        // text colour from the list's focus state.
        if (v instanceof ListView) {
            ((BaseAdapter) ((ListView) v).getAdapter()).notifyDataSetChanged();
        }
    }
}
