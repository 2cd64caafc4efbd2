package com.pelravo.js_view_app.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.js_view_app.R;

/**
 * 收藏确认弹框：左右两个按钮
 */
public class FavouriteDialog extends Dialog {
    public interface OnDialogBtnClickListener {
        void onSelectLeft();

        void onSelectRight();
    }

    private final TextView title;
    private final TextView content;
    private final Button leftBtn;
    private final Button rightBtn;
    private String titleText = "";

    public FavouriteDialog(Context context) {
        super(context, R.style.PopUpDialogTheme);
        setContentView(R.layout.jsv_dialog_favourite);
        title = findViewById(R.id.dialog_title);
        content = findViewById(R.id.dialog_content);
        leftBtn = findViewById(R.id.btn_left);
        rightBtn = findViewById(R.id.btn_right);
    }

    public void setTitle(String text) {
        titleText = text;
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    /**
     * The app that asks is named after the title.
     */
    public void setReferrer(String referrer) {
        title.setText(referrer == null ? titleText : titleText + " - " + referrer);
    }

    public void setLeftBtn(String text) {
        leftBtn.setText(text);
        leftBtn.requestFocus();
    }

    public void setRightBtn(String text) {
        rightBtn.setText(text);
    }

    public void setContentGravity(int gravity) {
        content.setGravity(gravity);
    }

    public void setOnBtnClickListener(OnDialogBtnClickListener listener) {
        leftBtn.setOnClickListener(v -> listener.onSelectLeft());
        rightBtn.setOnClickListener(v -> listener.onSelectRight());
    }
}
