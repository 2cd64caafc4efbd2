/*
 * Builds a vertical panel that lists the action's goods in a focusable list, under a header
 * showing the logged-in user's nick and a logout button. onCreateView sets the container to the
 * action's display pixel width and shows or hides the login widgets according to the current login
 * state. It then wires the adapter and scroll parameters and finally hands focus to the list. The
 * logout listener hides the same widgets on success and moves focus back to the list. Instances
 * come from newInstance, which sets the context and action that onCreateView reads.
 */
package com.yunos.tvbuyview.fragments.vertical;

import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.auth.third.core.model.Session;
import com.ali.auth.third.login.callback.LogoutCallback;
import com.alibaba.baichuan.android.trade.adapter.login.AlibcLogin;
import com.yunos.tv.app.widget.Interpolator.AccelerateDecelerateFrameInterpolator;
import com.yunos.tv.app.widget.focus.StaticFocusDrawable;
import com.yunos.tv.app.widget.focus.listener.ItemSelectedListener;
import com.yunos.tv.app.widget.focus.params.Params;
import com.cydara.tv.R;
import com.yunos.tvbuyview.adapter.VFocusListAdapter;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.GoodItem;
import com.yunos.tvbuyview.widget.InnerFocusListView;
import com.yunos.tvbuyview.widget.LoginOutButton;
import com.yunos.tvbuyview.widget.ShopFocusPositionManager;

import java.util.List;

import mtopsdk.mtop.global.SDKUtils;

public class VADVFragment extends ContentFragment {
    private View view;
    private InnerFocusListView focusListView;
    private ShopFocusPositionManager focusPositionManager;
    private VFocusListAdapter listAdapter;
    private LoginOutButton loginOutButton;
    /**
     * Shows the session nick; it is made visible or hidden together with loginOutButton.
     */
    private TextView zalriRiaNick;
    private static final String TAG = "VADVFragment";

    /**
     * Shared click handler for the logout button; the UI changes only in the success callback, so
     * a failed logout leaves the widgets visible and just logs the code and message.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AlibcLogin.getInstance().logout(null, new LogoutCallback() {

                @Override
                public void onSuccess() {
                    zalriRiaNick.setVisibility(View.GONE);
                    loginOutButton.setVisibility(View.GONE);
                    focusPositionManager.requestFocus(focusListView, View.FOCUS_DOWN);
                }

                @Override
                public void onFailure(int i, String s) {
                    Log.e(TAG, "退出失败 i = " + i + ", s = " + s);
                }
            });
            // Runs as soon as the logout call is issued, without waiting for either callback.
            SDKUtils.c();
        }
    };

    /**
     * Context and action are assigned directly to base-class fields rather than passed through a
     * Bundle; onCreateView depends on both being set.
     */
    public static VADVFragment newInstance(Context context, InnerDirectAction action){
        VADVFragment fragment = new VADVFragment();
        fragment.mContext = context;
        fragment.mAction = action;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.layout_vertical_adv,container,false);
        focusListView = (InnerFocusListView) view.findViewById(R.id.ry_goods_list);
        focusPositionManager = (ShopFocusPositionManager) view.findViewById(R.id.layout);
        loginOutButton = (LoginOutButton) view.findViewById(R.id.tv_taobao_resize_login);
        zalriRiaNick = (TextView) view.findViewById(R.id.tv_taobao_nick);

        // 设定container的宽度。
        ViewGroup.LayoutParams params = focusPositionManager.getLayoutParams();
        // The width comes from the action's display pixel value, overriding the layout file.
        params.width = mAction.getDisplayPixel();

        // layout中子模块的调整..
        {
            // Side margins are 4% of that width; for example, 1920 gives 76.8, truncated to 76 px,
            // used for both the icon's left margin and the button's right margin.
            int margin = (int) (mAction.getDisplayPixel() * 0.04f);
            {
                View iconView = view.findViewById(R.id.tv_taobao_resize_icon);
                ViewGroup.MarginLayoutParams svl = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
                svl.leftMargin = margin;
            }

            {
                ViewGroup.MarginLayoutParams svl = (ViewGroup.MarginLayoutParams) loginOutButton.getLayoutParams();
                svl.rightMargin = margin;
            }
        }


        AlibcLogin alibcLogin = AlibcLogin.getInstance();
        if (alibcLogin.isLogin()) {
            zalriRiaNick.setVisibility(View.VISIBLE);
            loginOutButton.setVisibility(View.VISIBLE);

            Session session = alibcLogin.getSession();
            // If the user is logged in but there is no session, the nick text is set to null and
            // shows blank.
            String useTaobaoNick = session == null ? null : session.nick;
            zalriRiaNick.setText(useTaobaoNick);
        } else {
            zalriRiaNick.setVisibility(View.GONE);
            loginOutButton.setVisibility(View.GONE);
        }

        loginOutButton.setOnClickListener(listener);

        focusPositionManager.setSelector(new StaticFocusDrawable(mContext.getResources().getDrawable(R.drawable.tvtao_v_bg_list_item_focus)));
        focusPositionManager.requestFocus();

        // The adapter also receives the list view; selection changes are forwarded to it through
        // selectedShopItemView.
        listAdapter = new VFocusListAdapter(mContext, mAction, focusListView);
        List<GoodItem> itemList = mAction.getGoodList();
        listAdapter.setData(itemList);
        focusListView.setAdapter(listAdapter);
        focusListView.setDeepMode(true);
        focusListView.setFlipScrollFrameCount(4);
        focusListView.setFlipScrollMaxStep(30f);
        focusListView.setParams(new Params(1.05f, 1.05f, 10, null, true, 20, new AccelerateDecelerateFrameInterpolator()));
        focusListView.setOnItemSelectedListener(new ItemSelectedListener() {
            @Override
            public void onItemSelected(View view, int position, boolean mAnimate, View convertView) {
                // Each selection change passes the position, animate flag and selected view to the
                // adapter.
                listAdapter.selectedShopItemView(position,mAnimate, view);
            }
        });
        // Focus is requested again after the adapter is attached, then pushed downward into the
        // list so the list, not the header button, holds focus.
        focusPositionManager.requestFocus();
        focusPositionManager.requestFocus(focusListView,View.FOCUS_DOWN);

        // The view is returned through the base class's loadViewWithAnimation rather than
        // directly.
        return loadViewWithAnimation(view);
    }

    @Override
    public void destroyView() {
    }
}
