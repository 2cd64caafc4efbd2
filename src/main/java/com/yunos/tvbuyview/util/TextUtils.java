/*
 * Styles a character range, start inclusive to last exclusive, with an absolute text size, a
 * foreground color or a strikethrough. The TextView overloads wrap the string in a new
 * SpannableString and set it as the view's text, replacing any earlier spans, so each such call
 * shows one span. The SpannableString overloads add a span to the caller's instance, letting
 * several spans stack before the caller sets the text. An out-of-range start or end makes setSpan
 * throw IndexOutOfBoundsException.
 */
package com.yunos.tvbuyview.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.widget.TextView;

public class TextUtils {
    public static void addPriceFontSpan(TextView tipsView, String name, int start, int last,
            int textHeight, int flags) {

        SpannableString sb = new SpannableString(name);
        // AbsoluteSizeSpan(int) takes a size in pixels.
        sb.setSpan(new AbsoluteSizeSpan(textHeight), start, last, flags);
        tipsView.setText(sb);
    }

    public static void addTextColorSpan(TextView tipsView, String name, int start,
            int last, int textColor, int flags) {
        SpannableString sb = new SpannableString(name);
        sb.setSpan(new ForegroundColorSpan(textColor), start, last, flags);
        tipsView.setText(sb);
    }

    public static void addPriceFontSpan(SpannableString sb, String name, int start, int last,
            int textHeight, int flags) {
        sb.setSpan(new AbsoluteSizeSpan(textHeight), start, last, flags);
    }

    public static void addTextColorSpan(SpannableString sb, String name, int start,
            int last, int textColor, int flags) {
        sb.setSpan(new ForegroundColorSpan(textColor), start, last, flags);
    }

    public static void addStrikeSpan(TextView src, String price) {
        SpannableString sp = new SpannableString(price);
        // The strike covers the whole string. An empty price gives the range 0..0.
        sp.setSpan(new StrikethroughSpan(), 0, price.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        src.setText(sp);
    }

    public static void addStrikeSpanFromStart(TextView src, int offset, String price) {
        SpannableString sp = new SpannableString(price);
        // offset must lie between 0 and price.length(). For example, "¥99.00" with offset 1
        // strikes "99.00" and leaves the currency sign plain.
        sp.setSpan(new StrikethroughSpan(), offset, price.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        src.setText(sp);
    }
}
