/*
 * Draws a pill-shaped on/off switch with a label on each side and a round knob. Its colour, label
 * sizes and knob position all follow animatedFraction, from 0 for off to 1 for on. setChecked
 * moves that value with a ValueAnimator while the view is attached and visible, and sets it
 * directly otherwise. When METV.isTuoge() is true at construction, onDraw paints nothing and
 * setChecked swaps background images instead.
 */
package com.cydara.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import com.cydara.tv.METV;
import com.cydara.tv.R;
import com.cydara.util.Utils;

public class MySwitch extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * One animator serves both directions; setChecked rewrites its start and end values before
     * each run.
     */
    private ValueAnimator animator;
    private static final float SWITCH_OFF = 0F;
    private static final float SWITCH_ON = 1F;

    /**
     * Drawing position from 0 (off) to 1 (on); changed only by setChecked and animation updates.
     */
    private float animatedFraction = SWITCH_OFF;
    private boolean checked;

    private long duration = Utils.scaleForDevice(100L);

    /**
     * Tracked by the attach and detach callbacks; combined with visibility to decide whether to
     * animate.
     */
    private boolean isInWindow;

    private Paint paint;

    private int colorOff;
    private int colorOn = 0xff3fb4ff;

    private float txtSize;
    private boolean isTuoge;

    public MySwitch(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attribute defaults apply when the layout does not set colorOff, colorOn or txtSize.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MySwitch);
        colorOff = ta.getColor(R.styleable.MySwitch_colorOff, 0xff0063a3);
        colorOn = ta.getColor(R.styleable.MySwitch_colorOn, 0xff3fb4ff);
        txtSize = ta.getDimension(R.styleable.MySwitch_txtSize, context.getResources().getDimension(R.dimen.x20));

        animator = ValueAnimator.ofFloat(SWITCH_OFF, SWITCH_ON);
        animator.setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);

        animator.addUpdateListener(this);

        isTuoge = METV.isTuoge();
    }

    public MySwitch(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MySwitch(Context context) {
        this(context, null);
    }

    private boolean isRunning() {
        return animator.isRunning();
    }

    private boolean isVisible() {
        return isInWindow && getVisibility() == View.VISIBLE;
    }

    private void start() {
        animator.start();
    }

    private void stop() {
        // ValueAnimator.end() jumps to the final value, so the switch settles in its target state.
        animator.end();
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Copies each animation frame's value and redraws.
        animatedFraction = (float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isInWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isInWindow = false;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(isTuoge)return;

        int height = canvas.getHeight();
        int width = canvas.getWidth();


        // Each channel moves linearly from colorOff to colorOn. For example, red 0 when off and
        // 200 when on gives 50 at fraction 0.25. Color.rgb makes the result fully opaque.
        int r = (int) ((Color.red(colorOn) - Color.red(colorOff)) * animatedFraction);
        int g = (int) ((Color.green(colorOn) - Color.green(colorOff)) * animatedFraction);
        int b = (int) ((Color.blue(colorOn) - Color.blue(colorOff)) * animatedFraction);
        int color = Color.rgb(r + Color.red(colorOff), g + Color.green(colorOff), b + Color.blue(colorOff));
        paint.setColor(color);

        RectF rectF = new RectF(0, 0, width, height);
        // Corner radius of half the height makes the ends fully round.
        canvas.drawRoundRect(rectF, height / 2.0F, height / 2.0F, paint);


        paint.setColor(0xffffffff);
        // The left label grows with the fraction while the right one shrinks, so at 0 only the
        // right label shows and at 1 only the left.
        float textSize = txtSize * animatedFraction;
        paint.setTextSize(textSize);
        canvas.drawText("开", width / 4F + 4, height / 2F + paint.getFontMetrics().bottom + 2, paint);

        textSize = txtSize * (1 - animatedFraction);
        paint.setTextSize(textSize);
        canvas.drawText("关", width * 3 / 4F - 4, height / 2F + paint.getFontMetrics().bottom + 2, paint);

        float c = height / 2F;


        // The knob centre moves from c to width - c. With width 100, height 40 and fraction 0.5, c
        // is 20 and x is 50; the radius is (40-6)/2 = 17.
        float x = c + (rectF.width() - 2 * c) * animatedFraction;
        canvas.drawCircle(x, c, (height - 6) / 2F, paint);


    }

    public void setChecked(boolean checked) {
        // In this mode only the background image changes; the stored checked state and fraction
        // stay as they were.
        if (isTuoge) {
            if (checked) {
                setBackgroundResource(R.mipmap.switch_on);
            } else {
                setBackgroundResource(R.mipmap.switch_off);
            }
            return;
        }

        // Repeating the current state does nothing, so a running animation is not restarted.
        if (this.checked == checked) return;

        this.checked = checked;

        // While on screen, it animates from the opposite end; otherwise the fraction jumps
        // straight to the target value.
        if (isVisible() && checked) {
            animatedFraction = SWITCH_OFF;
            animator.setFloatValues(SWITCH_OFF, SWITCH_ON);
            start();

        } else if (isVisible() && !checked) {
            animatedFraction = SWITCH_ON;
            animator.setFloatValues(SWITCH_ON, SWITCH_OFF);
            start();

        } else if (checked) {
            animatedFraction = SWITCH_ON;
        } else {
            animatedFraction = SWITCH_OFF;
        }
    }


}
