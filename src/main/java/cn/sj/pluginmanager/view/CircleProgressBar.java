/*
 * Draws a progress arc clockwise from the top of a circle in the styled color and stroke width.
 * update turns a progress and a total into the arc's sweep in degrees. The thread started by play
 * redraws the view once every timeMillis/360 ms until stop clears isRunning, and update itself
 * does not trigger a redraw.
 */
package cn.sj.pluginmanager.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import cn.sj.pluginmanager.R;

// 圆形进度条
public class CircleProgressBar  extends View {
    private int mCircleColor;
    private int mCircleWidth;
    private int mProgress;
    private Paint mPaint;
    public boolean isRunning=true;
    private long timeMillis=3000;
    public CircleProgressBar(Context context) {
        this(context,null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        //defStyleAttr 默认为一个主题中的属性
        super(context, attrs, defStyleAttr);
        TypedArray ty = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar, defStyleAttr, 0);
        int i = ty.getIndexCount();
        // Only attributes set in the layout or style are visited, so an unset color or width stays
        // 0.
        for (int j = 0; j < i; j++) {
            int index =ty.getIndex(j);
            if (index == R.styleable.CircleProgressBar_circleColor) {
                    //默认 Color.GREEN
                    mCircleColor = ty.getColor(index, Color.GREEN);
            } else if (index == R.styleable.CircleProgressBar_circleWith) {
                    // With a pixel unit, applyDimension returns 20 unchanged.
                    mCircleWidth=ty.getDimensionPixelSize(index, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,20, getResources().getDisplayMetrics()));
            }
        }
        ty.recycle();
        mPaint = new Paint();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w=getWidth()/2;
        int h=w;
        // The radius keeps half the stroke inside the view: width 200 and stroke 20 give center
        // 100, radius 90 and an oval from 10 to 190.
        int r=w- mCircleWidth/2;
        mPaint.setStrokeWidth(mCircleWidth);
        //设置边缘抗锯齿
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        RectF oval = new RectF(w-r,h-r,w+r,h+r);
        mPaint.setColor(mCircleColor);

        //startAngle 开始角度 float sweepAngle, 描绘角度,当描绘角度true，则填充弧和中心,如果false,则仅描绘弧形
        canvas.drawArc(oval,-90,mProgress,false,mPaint);
    }
    public void play(){
        new Thread(){
            @Override
            public void run() {
                while (isRunning){
                    postInvalidate();
                    try {
                        //等比 360 ----
                        sleep(timeMillis/360);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

	}
	
	public void setTimeMillis(long time){
		timeMillis=time;
		invalidate();
	}

    public void stop() {
        mProgress = 0;
        isRunning=false;

    }

    //刷新进度条
    public void update(long progress, long total) {
        // Maps to degrees, so 50 of 200 gives 90. A total of 0 gives NaN, rounded to 0, for
        // progress 0, and Integer.MAX_VALUE for any positive progress.
        mProgress = Math.round(((float)progress/(float)total)*360);
    }
}
