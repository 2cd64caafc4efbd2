/*
 * Draws the time-shift ruler: a horizontal center line, half-hour ticks with clock labels, and
 * program start marks with titles, over a four-hour window whose left edge is two hours before the
 * set time. Positions use a 1280-unit base width scaled by the screen ratio at 4/45 unit per
 * second, so 30 minutes is 160 units and the set time falls at 640, the middle. setTime and
 * setSupportTimeShift must be called before drawing, since drawing reads the left-edge date and
 * the text size they set. After each supported draw the refresh listener receives the time and the
 * current program found while drawing.
 */
package com.cydara.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

import java.util.Date;

public class TimeShiftBar extends View {
    /**
     * 2小时时移能力
     */
    private final long TWO_HOUR = 2L * 60 * 60 * 1000;

    private String TAG = TimeShiftBar.class.getSimpleName();

    private boolean _SupportTimeShift;
    private MainActivity _Activity;
    private float _SizeRatio;
    private Paint _Paint;
    /**
     * Set for the custom layout: the center line sits lower, ruler ticks are skipped and program
     * times are drawn above the line.
     */
    private boolean isTuoge;
    /**
     * 中线（时间指示线）所在位置
     */
    private float centerLineY;
    /**
     * Stroke width of the center line, from the view's first styleable attribute or dimen y2 by
     * default.
     */
    private float _lineHeight;

    private long _Time;
    private Date _LeftDate;
    private JSONArray _Epg;
    /**
     * Title of the latest program among those drawn that starts before _Time; it keeps its value
     * from earlier draws when none qualifies.
     */
    private String _CurrentProgram;

    public TimeShiftBar(Context context) {
        this(context, null);
    }

    public TimeShiftBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeShiftBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The context must be the MainActivity, which supplies the size ratio.
        _Activity = (MainActivity) context;
        _SizeRatio = _Activity.getSizeRatio();
        if (METV.isCustomLayout()) {
            isTuoge = true;
            centerLineY = 128 * _SizeRatio;
        } else {
            centerLineY = 80 * _SizeRatio;
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TimeShiftBar);
        _lineHeight = typedArray.getDimension(0, context.getResources().getDimension(R.dimen.y2));
        _Paint = new Paint();
        _Paint.setAntiAlias(true);
        // Default stroke for ticks and program marks; drawCenterLine swaps it only for the center
        // line.
        _Paint.setStrokeWidth(2 * _SizeRatio);
        _Paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_SupportTimeShift) {
            drawCenterLine(canvas);
            if (!isTuoge) {
                drawTimeScale(canvas);
            }
            drawEpg(canvas);

            if (_OnRefreshListener != null) {
                _OnRefreshListener.onRefresh(_Time, _CurrentProgram);
            }
        } else {
            // 不支持时移
            _Paint.setColor(0xccf0f0f0);
            // The unsupported message is centered at x 640, the middle of the base width, in the
            // larger text size setSupportTimeShift chose.
            canvas.drawText(_Activity.getResources().getString(R.string.unsupport_time_shift), 640 * _SizeRatio, 115 * _SizeRatio, _Paint);
        }
        super.onDraw(canvas);
    }

    /**
     * 绘制中线（时间指示线）
     *
     * @param canvas
     */
    private void drawCenterLine(Canvas canvas) {
        _Paint.setColor(0xfff0f0f0);
        _Paint.setStrokeWidth(_lineHeight);
        canvas.drawLine(0, centerLineY, getWidth(), centerLineY, _Paint);
        // The stroke goes back to the default so later ticks and marks are not drawn at the line
        // height.
        _Paint.setStrokeWidth(2 * _SizeRatio);
    }

    /**
     * 绘制标尺
     *
     * @param canvas
     */
    private void drawTimeScale(Canvas canvas) {
        int _H = _LeftDate.getHours();
        int _M = _LeftDate.getMinutes();
        int _S = _LeftDate.getSeconds();

        // 第一个刻度的横向位置
        float _Left;
        // 刻度对应的小时
        int _Hour;
        // 刻度对应的分钟
        int _Minute;
        if (_M <= 30) {
            // The first tick is the next :30 or :00 at or after the left edge, in whole units from
            // integer math. Example: left edge 10:12:30 gives ((30-12)*60-30)*4/45 = 4200/45 = 93,
            // labelled 10:30.
            _Left = ((30 - _M) * 60 - _S) * 4 / 45;
            _Hour = _H;
            _Minute = 30;
        } else {
            _Left = ((60 - _M) * 60 - _S) * 4 / 45;
            // After half past, the first tick is the next full hour, wrapping 23 to 0.
            _Hour = _H == 23 ? 0 : _H + 1;
            _Minute = 0;
        }
        // Ticks every 160 units (30 minutes) across the base width, alternating :00 and :30 and
        // advancing the hour after each :30.
        while (_Left <= 1280) {
            drawScale(canvas, _Left);
            drawTime(canvas, _Left, _Hour, _Minute);
            _Left += 160;
            if (_Minute == 0) {
                _Minute = 30;
            } else {
                _Minute = 0;
                _Hour = _Hour == 23 ? 0 : _Hour + 1;
            }
        }
    }

    /**
     * 绘制标尺位置小棒棒
     *
     * @param canvas
     * @param left
     */
    private void drawScale(Canvas canvas, float left) {
        _Paint.setColor(0x4cffffff);
        canvas.drawLine(left * _SizeRatio, centerLineY, left * _SizeRatio, 56 * _SizeRatio, _Paint);
    }

    /**
     * 绘制标尺时间
     *
     * @param canvas
     * @param left
     * @param hour
     * @param minute
     */
    private void drawTime(Canvas canvas, float left, int hour, int minute) {
        _Paint.setColor(0xffffffff);
        StringBuilder _StringBuilder = new StringBuilder();
        // Midnight ticks show the day of month with the 号 suffix instead of 00:00; unless the left
        // edge itself is at midnight, the day is that of the left edge plus 24 hours.
        if (hour == 0 && minute == 0) {
            if (_LeftDate.getHours() == 0 && _LeftDate.getMinutes() == 0) {
                _StringBuilder.append(_LeftDate.getDate());
            } else {
                _StringBuilder.append(new Date(_LeftDate.getTime() + 1000 * 60 * 60 * 24).getDate());
            }
            _StringBuilder.append("号");
        } else {
            // Zero-pads both parts, so hour 9 and minute 0 give 09:00.
            if (hour < 10) {
                _StringBuilder.append("0");
            }
            _StringBuilder.append(hour);
            _StringBuilder.append(":");
            if (minute < 10) {
                _StringBuilder.append("0");
            }
            _StringBuilder.append(minute);
        }
        // Centered by the paint's CENTER alignment one unit left of the tick, near the tick's
        // upper end.
        canvas.drawText(_StringBuilder.toString(), (left - 1) * _SizeRatio, 52 * _SizeRatio, _Paint);
    }

    /**
     * 绘制当前频道Epg
     *
     * @param canvas
     */
    private void drawEpg(Canvas canvas) {
        if (_Epg != null) {
            for (int i = 0; i < _Epg.size(); i++) {
                try {
                    JSONObject _JSONObject = _Epg.getJSONObject(i);
                    Date _Date = (Date) _JSONObject.get("date");
                    // Programs starting before the left edge are skipped; the rest map to units
                    // the same way, e.g. a start 30 minutes after the edge gives
                    // 1,800,000/1000*4/45 = 160.
                    if (_Date.getTime() >= _LeftDate.getTime()) {
                        float _Left = (_Date.getTime() - _LeftDate.getTime()) / 1000 * 4 / 45;

                        // Returning at the first start past the base width relies on the list
                        // being in time order.
                        if (_Left <= 1280) {
                            String _Title = _JSONObject.getString("title");
                            String _Time = _JSONObject.getString("time");
                            // Each later start before _Time overwrites the title, so after the
                            // loop it holds the latest started program in view.
                            if (_Date.getTime() < this._Time) {
                                _CurrentProgram = _Title;
                            }
                            // Odd and even entries alternate mark lengths so neighbouring titles
                            // sit at different heights.
                            drawEpgInternal(canvas, _Left, _Title, _Time, i % 2 != 0);
                        } else {
                            // 超出显示范围
                            return;
                        }
                    }
                } catch (JSONException _E) {
                    _E.printStackTrace();
                }
            }
        }
    }

    /**
     * 绘制Epg指示线及标题、时间
     *
     * @param canvas
     * @param left
     * @param title
     * @param time
     * @param isTop
     */
    private void drawEpgInternal(Canvas canvas, float left, String title, String time, boolean isTop) {
        float _Top;
        float _Bottom;
        _Paint.setColor(0xffffffff);
        if (isTop) {
            // Odd entries get a 24-unit mark, even entries 48, both hanging below the center line;
            // the title goes 20 units under the mark's end.
            _Top = centerLineY + 24 * _SizeRatio;
            _Bottom = centerLineY;
        } else {
            _Top = centerLineY + 48 * _SizeRatio;
            _Bottom = centerLineY;
        }
        canvas.drawLine(left * _SizeRatio, _Bottom, left * _SizeRatio, _Top, _Paint);

        // Titles and times are cut to their first 10 characters.
        canvas.drawText(title, 0, Math.min(title.length(), 10), left * _SizeRatio, _Top + 20 * _SizeRatio, _Paint);

        if (isTuoge) {
            canvas.drawText(time, 0, Math.min(time.length(), 10), left * _SizeRatio, _Bottom - 10 * _SizeRatio, _Paint);
        }
    }

    public void setTime(long time) {
        _Time = time;
        // Left edge of the window, two hours before the given time; it must be set before a
        // supported draw.
        _LeftDate = new Date(_Time - TWO_HOUR);
    }

    public void setEpg(JSONArray epg) {
        _Epg = epg;
    }

    public void setSupportTimeShift(boolean supportTimeShift) {
        if (supportTimeShift) {
            // Ruler text uses 20 units, the unsupported message 40.
            _Paint.setTextSize(20 * _SizeRatio);
        } else {
            _Paint.setTextSize(40 * _SizeRatio);
        }
        this._SupportTimeShift = supportTimeShift;
    }

    private OnRefreshListener _OnRefreshListener;

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this._OnRefreshListener = onRefreshListener;
    }

    public interface OnRefreshListener {
        /**
         * Called from onDraw with the set time and the current program title, which is null until
         * some program has qualified.
         */
        void onRefresh(long time, String currentProgram);
    }
}
