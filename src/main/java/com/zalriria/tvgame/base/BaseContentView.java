/*
 * Base class for one screen of the game held inside a GameViewGroup. Subclasses build the view in
 * onCreateView. onViewCreated then records the root and its container, so that getCacheDrawing can
 * snapshot the root and onDestroy can clear the container's content layer. Preloaded data can be
 * handed over through setBundle and read back with getBundle.
 */
package com.zalriria.tvgame.base;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * 游戏中的抽象基类
 */

public abstract class BaseContentView {
    private View mRootView;
    private Bundle bundle;
    private GameViewGroup viewGroup;
    public String lastIndex ;//上一个界面index
    public String currentIndex ;//当前界面index

    /**
     * Returns null unless a subclass overrides it to build its layout.
     */
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRootView = view;
        ViewParent viewParent = mRootView.getParent();
        // The root sits in the GameViewGroup's content FrameLayout, so the container is its
        // grandparent; any other nesting leaves viewGroup as it was.
        if(viewParent !=null && viewParent.getParent() instanceof GameViewGroup){
            viewGroup = (GameViewGroup) viewParent.getParent();
        }
    }

    public Bitmap getCacheDrawing(){
        Bitmap bitmap = null;
        if(mRootView != null && mRootView.getWidth()>0){
            if(mRootView.getHeight() >0){
                // Draws at half size in ARGB_4444: a 1920x1080 root gives a 960x540 bitmap, and
                // the 0.5 scale maps the whole view onto it. No root, or a zero width or height,
                // returns null.
                bitmap = Bitmap.createBitmap(mRootView.getWidth()/2,mRootView.getHeight()/2,Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(0.5f,0.5f);
                canvas.setMatrix(matrix);
                mRootView.draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * 传输预加载数据
     * @param bundle
     */
    public void setBundle(Bundle bundle){
        this.bundle = bundle;
    }

    public Bundle getBundle(){
        return bundle;
    }

    /**
     * 当view 销毁，这里可以停止线程等容易引起OOM的操作
     */
    public void onDestroyView() {
    };

    /**
     * 回收bitmap内存
     * @param drawable
     */
    public void recycleDrawableBitmap(Drawable drawable){
        try {
            if(drawable != null && drawable instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 销毁资源，在这里回收资源，这里销毁所有child view
     */
    public void onDestroy(){
        // Needs onViewCreated to have found the GameViewGroup first; removing all content children
        // clears every screen in that layer, not only this one.
        FrameLayout contentLayout = viewGroup.getContentGroup();
        if(contentLayout != null && contentLayout.getChildCount() >0){
            contentLayout.removeAllViews();
        }
    }

}
