/*
 * Shows an error panel with one focused button, optionally restyled with the host's float-layer
 * background, and plays the base class's entry animation. Pressing the button asks the action to
 * return to the goods list and, if that is refused, closes the whole layer. Create it through
 * newInstance so the context and action fields are set before the view is built.
 */
package com.yunos.tvbuyview.fragments.horizontal;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;

public class DetailErrorFragment extends ContentFragment {

    /**
     * Calls disappear(false) only when backToGoodListPage returns false, so a refused return still
     * closes the layer instead of leaving the error panel up.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mAction.backToGoodListPage()) {
                mAction.disappear(false);
            }
        }
    };

    public static DetailErrorFragment newInstance(final Context context,
                                                  final InnerDirectAction action) {
        DetailErrorFragment fragment = new DetailErrorFragment();
        fragment.mAction = action;
        fragment.mContext = context;
        return fragment;
    }

    @Override
    public void destroyView() {
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // Inflated from the stored context with no parent, so the view does not depend on the
        // container passed in.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_horizontal_detail_error, null);
        view.findViewById(R.id.btn_pay).setOnClickListener(onClickListener);
        view.findViewById(R.id.btn_pay).requestFocus();
        // A background resource of zero means no override, so the layout's own background stays.
        if (mAction != null && mAction.getFloatLayerBackground() != 0) {
            view.findViewById(R.id.view_detail_error_bg).setBackgroundResource(mAction.getFloatLayerBackground());
        }

        return loadViewWithAnimation(view);
    }
}
