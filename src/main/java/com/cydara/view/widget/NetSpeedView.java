/*
 * Draws a network speed gauge: a dial bitmap centred in the view with MB/s labels, a pointer child
 * view rotated to show speed, and an optional status text under the dial. The constructor picks
 * sizes from METV layout flags, adds the pointer and loads the dial bitmap. onDraw repaints the
 * dial, labels and text on each redraw, setNetSpeed only animates the pointer, and setText stores
 * the text and requests a redraw.
 */
package com.cydara.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.cydara.tv.METV;
import com.cydara.tv.R;

public class NetSpeedView extends RelativeLayout {

    private Bitmap _Scale; //速度刻度
    private View _Pointer;

    private Paint _Paint;

    private float _ScaleWidth;
    private float _ScaleHeight;
    /**
     * Distance from the dial's top edge to the 0MB/s and 8MB/s baselines and to the top of the
     * status text.
     */
    private float _ScaleRealHeight;
    private float _PointerWidth;
    private float _PointerHeight;

    private int _DefaultWidth;
    private int _DefaultHeight;

    private String _Text; //显示的文字.比如:已连接等
    private long _NetSpeed;


    /**
     * Speed at which the pointer reaches its full sweep: 1024 * 1024 * 8 = 8388608, labelled 8MB/s
     * on the dial.
     */
    private static final long MAX_SPEED = 1024 * 1024 * 8L;

    public NetSpeedView(Context context) {
        this(context, null);
    }

    public NetSpeedView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetSpeedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Dial-only uses x256 for pointer, view and dial; narrow-pointer uses a tall x50 by y210
        // pointer; otherwise the pointer is a square x184.
        if(METV.isDialOnlyLayout()) {
            _PointerWidth = getResources().getDimension(R.dimen.x256);
            _PointerHeight = getResources().getDimension(R.dimen.x256);

            _DefaultWidth = (int) getResources().getDimension(R.dimen.x256);
            _DefaultHeight = (int) getResources().getDimension(R.dimen.x256);

            _ScaleWidth = getResources().getDimension(R.dimen.x256);
            _ScaleHeight = getResources().getDimension(R.dimen.x256);
            _ScaleRealHeight = getResources().getDimension(R.dimen.x191);
        }else if(METV.isNarrowPointerLayout()) {
            _PointerWidth = getResources().getDimension(R.dimen.x50);
            _PointerHeight = getResources().getDimension(R.dimen.y210);

            _DefaultWidth = (int) getResources().getDimension(R.dimen.x382);
            _DefaultHeight = (int) getResources().getDimension(R.dimen.x328);

            _ScaleWidth = getResources().getDimension(R.dimen.x258);
            _ScaleHeight = getResources().getDimension(R.dimen.x258);
            _ScaleRealHeight = getResources().getDimension(R.dimen.x191);
        }else{
            _PointerWidth = getResources().getDimension(R.dimen.x184);
            _PointerHeight = getResources().getDimension(R.dimen.x184);

            _DefaultWidth = (int) getResources().getDimension(R.dimen.x382);
            _DefaultHeight = (int) getResources().getDimension(R.dimen.x328);

            _ScaleWidth = getResources().getDimension(R.dimen.x258);
            _ScaleHeight = getResources().getDimension(R.dimen.x258);
            _ScaleRealHeight = getResources().getDimension(R.dimen.x191);
        }


        _Paint = new Paint();
        _Paint.setAntiAlias(true);
        _Paint.setTextSize(getResources().getDimension(R.dimen.x20));

        //设置指针
        _Pointer = new View(context);
        _Pointer.setBackgroundResource(R.mipmap.net_zhizhen);
        LayoutParams params = new LayoutParams((int) _PointerWidth, (int) _PointerHeight);
        // Centring keeps the pointer's default rotation pivot, its own centre, on the dial centre
        // that onDraw uses.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(_Pointer, params);

        //指针初始指向0MB/s刻度
        _Pointer.setRotation(-118);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = (int) _ScaleWidth;
        options.outHeight = (int) _ScaleHeight;
        _Scale = BitmapFactory.decodeResource(getResources(), R.mipmap.net_kedu, options);
        // Rescales to _ScaleWidth by _ScaleHeight because onDraw centres the bitmap using those
        // sizes; e.g. a 516-pixel-high decode with a 258 target scales by 0.5.
        if(_Scale.getHeight() != (int) _ScaleHeight){
            float scaleWidth = _ScaleWidth/_Scale.getWidth();
            float scaleHeight = _ScaleHeight/_Scale.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth,scaleHeight);
            // 得到新的图片
            _Scale = Bitmap.createBitmap(_Scale, 0, 0, _Scale.getWidth(), _Scale.getHeight(), matrix,
                    true);
        }

        // A ViewGroup skips onDraw unless this flag is cleared, so without it no dial or labels
        // appear.
        setWillNotDraw(false);
        setMinimumWidth(_DefaultWidth);
        setMinimumHeight(_DefaultHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Despite its name, width holds the horizontal centre, the point the dial, labels and text
        // are all centred on.
        int width = canvas.getClipBounds().centerX();
        float height = canvas.getClipBounds().centerY();
        canvas.drawBitmap(_Scale, width - _ScaleWidth / 2,
                height - _ScaleHeight / 2, _Paint);
        // When METV.isDialOnlyLayout() is true, no speed labels are drawn, only the dial and the
        // optional text.
        if(!METV.isDialOnlyLayout()) {
            _Paint.setTextAlign(Paint.Align.CENTER);
            _Paint.setColor(0x99ffffff);
            canvas.drawText("4MB/s", width, height - _ScaleHeight / 2 - 10, _Paint);
            _Paint.setTextAlign(Paint.Align.RIGHT);
            // 0MB/s is right-aligned at the dial's left edge and 8MB/s is left-aligned at its
            // right edge, both on the _ScaleRealHeight line.
            canvas.drawText("0MB/s", width - _ScaleWidth / 2, _ScaleRealHeight + height - this._ScaleHeight / 2, this._Paint);
            // The offsets (W/4)·√3 = (W/2)·cos 30° and H/4 = (H/2)·sin 30° place 2MB/s and 6MB/s
            // on the dial's rim, 30 degrees above horizontal for a square dial.
            canvas.drawText("2MB/s", (float) (width - this._ScaleWidth / 4 * Math.sqrt(3)), height - _ScaleHeight / 4, this._Paint);
            _Paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText("8MB/s", width + this._ScaleWidth / 2, _ScaleRealHeight + height - this._ScaleHeight / 2, this._Paint);
            canvas.drawText("6MB/s", (float) (width + this._ScaleWidth / 4 * Math.sqrt(3)), height - _ScaleHeight / 4, this._Paint);
        }
        if (_Text != null) {
            _Paint.setTextAlign(Paint.Align.CENTER);
            _Paint.setColor(0xffffffff);
            Paint.FontMetrics fm = _Paint.getFontMetrics();
            // Subtracting the negative fm.top drops the baseline so the text's top sits 5 pixels
            // below the _ScaleRealHeight line.
            canvas.drawText(_Text, width, height + (_ScaleRealHeight - this._ScaleHeight / 2) - fm.top + 5, _Paint);
        }
    }

    //236度对应网速8M
    public void setNetSpeed(long speed) {
        this._NetSpeed = speed;
        // The clamp caps the sweep at 236 degrees and keeps speed * 236 within long range; the
        // division truncates, so 4194304 gives 118 and 1024 gives 0.
        long rotate = (speed >= MAX_SPEED) ? 236 : (speed * 236 / MAX_SPEED);
        // The angle is rotate - 118: speed 0 gives -118, the constructor's starting angle, half of
        // MAX_SPEED gives 0, and MAX_SPEED gives 118.
        _Pointer.animate().rotation(rotate - 200 + 82).setDuration(1000).start();
    }

    public void setText(String text){
        this._Text = text;
        // The text is painted only in onDraw, so invalidate is what makes a new value appear; null
        // hides it.
        invalidate();
    }

}
