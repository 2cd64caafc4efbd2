package com.pelravo.js_view_app.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelravo.js_view_app.R;

/**
 * 提示弹框：标题、内容和一个按钮
 */
public class PopupDialog extends Dialog {
    private final TextView title;
    private final TextView content;
    private final Button leftBtn;

    public PopupDialog(Activity activity) {
        super(activity, R.style.PopUpDialogTheme);
        setContentView(R.layout.jsv_dialog_popup);
        title = findViewById(R.id.dialog_title);
        content = findViewById(R.id.dialog_content);
        leftBtn = findViewById(R.id.btn_left);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    public void setContent(int resId) {
        content.setText(resId);
    }

    public void setLeftBtn(String text) {
        leftBtn.setText(text);
        leftBtn.requestFocus();
    }

    public void setOnBtnClickListener(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }
}
