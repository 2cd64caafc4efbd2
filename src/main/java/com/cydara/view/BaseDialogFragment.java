/*
 * Template for dialog fragments in which subclasses supply the layout, theme and view setup.
 * onCreate applies the style and theme, onCreateView inflates getLayoutId() and hands the root to
 * initViews, and onActivityCreated applies the cancel rules once the dialog exists.
 */
package com.cydara.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public abstract class BaseDialogFragment extends DialogFragment {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cancelling with Back and cancelling by a touch outside both follow the single
        // shouldCancel() value, which defaults to true.
        requireDialog().setCancelable(shouldCancel());
        requireDialog().setCanceledOnTouchOutside(shouldCancel());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(getDialogStyle(), getDialogTheme());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), null);
        initViews(view);
        return view;
    }

    protected boolean shouldCancel() {
        return true;
    }

    protected int getDialogStyle() {
        return DialogFragment.STYLE_NO_FRAME;
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view);

    protected abstract int getDialogTheme();

}
