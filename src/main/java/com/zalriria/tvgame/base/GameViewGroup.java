/*
 * Root container for the game: a full-size background ImageView with a full-size content
 * FrameLayout on top, which is where screens are added. The InnerTaoBaoGameAction supplies the
 * bottom padding and gets the first chance at every key event before normal view dispatch.
 */
package com.zalriria.tvgame.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalriria.tvgame.InnerTaoBaoGameAction;
import com.zalriria.tvgame.utils.TvGameLog;

/**
 * 淘宝游戏的基本容器
 */
public class GameViewGroup extends FrameLayout {
    private static final String TAG = "GameViewGroup";
    private FrameLayout contentView;
    private ImageView backGround;
    private FrameLayout.LayoutParams layoutParams;
    private InnerTaoBaoGameAction action;
    public static GameViewGroup newInstance(Context context, InnerTaoBaoGameAction action){
        return new GameViewGroup(context,action);
    }

    public GameViewGroup(Context context,  InnerTaoBaoGameAction action) {
        super(context, null);
        this.action = action;
        this.setId(this.hashCode());
        backGround = new ImageView(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        this.addView(backGround,layoutParams);
        contentView = new FrameLayout(context);
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // Added after the background, so screens draw over it.
        this.addView(contentView,layoutParams);
        // action is used here with no null check, so a non-null action is required at
        // construction.
        this.setPadding(0,0,0,action.getHoriBottomMargin());
    }

    public FrameLayout getContentGroup(){
        return contentView;
    }

    /**
     * this is just used to modify background
     * @param bitmap
     */
    public void setBackGround(Bitmap bitmap){
        backGround.setImageBitmap(bitmap);
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A Back press the action did not consume is handled on ACTION_DOWN only and reported as
        // consumed; its ACTION_UP and every other key fall through to normal dispatch.
        boolean result = true;
        if (action != null && action.dispatchKeyEvent(event)) {
            TvGameLog.d(TAG," action dispatchKeyEvent");
            result = true;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && action != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            action.dispatchBackPress();
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

}
