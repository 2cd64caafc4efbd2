/*
 * Builds the settings panel where the user picks a province and an operator from two lists and
 * then confirms or resets. When the view is created, the currently stored values are matched
 * against the name arrays, and the matches become each adapter's focusedPosition. Clicks on a row
 * set selectedPosition. Confirm saves only when a selection differs from the stored one, then
 * closes the panel through the activity. The focus listener must be passed in through
 * setOnFocusChangeListener before onCreateView runs, because it is attached to the buttons and
 * lists there.
 */
package com.cydara.view;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.focus.MainUpView;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class SetOperatorFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener {
    private float sizeRatio;

    private MainActivity activity;
    private MainUpView mainUpView;
    private ProvinceAdapter provinceAdapter;
    /**
     * Reuses ProvinceAdapter for the operator list, so the same icon and colour rules apply to
     * both lists.
     */
    private ProvinceAdapter operatorAdapter;
    private ListView provinceList;
    private TextView promptText;
    private ImageView promptArrow;
    private ListView operatorList;
    private TextView confirmButton;
    private TextView resetButton;

    /**
     * Attached in onCreateView; if it is still null at that point, the buttons and lists get no
     * focus listener.
     */
    private View.OnFocusChangeListener focusChangeListener;

    /**
     * Short labels shown in the province list. A row index is also used to read provinceFullNames,
     * so both arrays must keep the same length (32) and the same order.
     */
    private String[] provinceNames = { "安徽", "北京", "重庆", "福建", "甘肃", "广东", "广西", "贵州", "海南", "河北", "河南",
            "黑龙江", "湖北", "湖南", "吉林", "江苏", "江西", "辽宁", "内蒙古", "宁夏", "青海", "山东", "山西", "陕西", "上海",
            "四川", "台湾", "天津", "西藏", "新疆", "云南", "浙江" };

    /**
     * Full names used for matching the stored province and for saving; each entry lines up with
     * provinceNames by index.
     */
    private String[] provinceFullNames = { "安徽省", "北京市", "重庆市", "福建省", "甘肃省", "广东省", "广西壮族自治区", "贵州省",
            "海南省", "河北省", "河南省", "黑龙江省", "湖北省", "湖南省", "吉林省", "江苏省", "江西省", "辽宁省", "内蒙古自治区",
            "宁夏回族自治区", "青海省", "山东省", "山西省", "陕西省", "上海市", "四川省", "台湾省", "天津市", "西藏自治区",
            "新疆维吾尔自治区", "云南省", "浙江省" };

    /**
     * Shown in the operator list and also used directly as the saved operator value.
     */
    private String[] operatorNames = { "电信", "联通", "移动", "长城", "广电", "其他" };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_operator, null);

        activity = (MainActivity) getActivity();
        sizeRatio = activity.getSizeRatio();

        // Minimum size of the panel, scaled from an 872 by 478 design size.
        view.setMinimumHeight((int) (478 * sizeRatio));
        view.setMinimumWidth((int) (872 * sizeRatio));

        provinceList = (ListView) view.findViewById(R.id.lv_province);
        operatorList = (ListView) view.findViewById(R.id.lv_operator);

        promptArrow = (ImageView) view.findViewById(R.id.iv_set_operator_prompt_down);
        promptText = (TextView) view.findViewById(R.id.tv_set_operator_prompt);

        confirmButton = (TextView) view.findViewById(R.id.tv_set_operator_btn);
        resetButton = (TextView) view.findViewById(R.id.tv_set_operator_reset_btn);
        mainUpView = (MainUpView) view.findViewById(R.id.mainUpView);

        // modify some view size and margin to fit different screen
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) operatorList.getLayoutParams();
        params.topMargin = (int) (20 * sizeRatio);
        operatorList.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams) promptText.getLayoutParams();
        params.width = (int) (305 * sizeRatio);
        params.topMargin = (int) (32 * sizeRatio);
        params.leftMargin = (int) (50 * sizeRatio);
        promptText.setLayoutParams(params);
        promptText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * sizeRatio);

        params = (RelativeLayout.LayoutParams) promptArrow.getLayoutParams();
        params.width = (int) (20 * sizeRatio);
        params.height = (int) (20 * sizeRatio);
        promptArrow.setLayoutParams(params);

        // Each adapter receives its own ListView so it can check that list's focus and selected
        // item when colouring text.
        provinceAdapter = new ProvinceAdapter(activity, provinceNames, provinceList);
        operatorAdapter = new ProvinceAdapter(activity, operatorNames, operatorList);
        // Runs before the adapters are attached, so the first rows drawn already show the stored
        // positions.
        restoreInitialSelection();

        provinceList.setAdapter(provinceAdapter);
        operatorList.setAdapter(operatorAdapter);

        provinceList.setOnItemSelectedListener(this);
        provinceList.setOnItemClickListener(this);
        operatorList.setOnItemClickListener(this);

        // The operator list needs an item-selected listener only to move the highlight view, so it
        // is skipped when the layout has no such view.
        if (mainUpView != null) {
            operatorList.setOnItemSelectedListener(this);
        }

        confirmButton.setOnClickListener(this);
        confirmButton.setOnFocusChangeListener(focusChangeListener);
        resetButton.setOnClickListener(this);
        resetButton.setOnFocusChangeListener(focusChangeListener);
        provinceList.setOnFocusChangeListener(focusChangeListener);
        operatorList.setOnFocusChangeListener(focusChangeListener);
        return view;
    }

    /**
     * Province matching succeeds when a full name contains the stored province string, so a stored
     * short form still finds its entry. Operator matching runs the other way: the stored operator
     * string must contain the short name. In both loops the first match wins; with no match the
     * position stays -1.
     */
    private void restoreInitialSelection() {
        for (int index = 0; index < provinceFullNames.length; index++) {
            if (provinceFullNames[index].contains(activity.getDataManager().d().c())) {
                provinceAdapter.setFocusedPosition(index);
                break;
            }
        }

        for (int index = 0; index < operatorNames.length; index++) {
            if (activity.getDataManager().d().b().contains(operatorNames[index])) {
                operatorAdapter.setFocusedPosition(index);
                break;
            }
        }
    }

    /**
     * Runs on every start; the focused province is scrolled to 120 * sizeRatio px from the top of
     * the list, and with no stored match both lists start at row 0.
     */
    private void applySelectionPositions() {
        if (provinceAdapter.getFocusedPosition() != -1) {
            provinceList.setSelectionFromTop(provinceAdapter.getFocusedPosition(), (int) (120 * sizeRatio));
        } else {
            provinceList.setSelection(0);
        }

        if (operatorAdapter.getFocusedPosition() != -1) {
            operatorList.setSelection(operatorAdapter.getFocusedPosition());
        } else {
            operatorList.setSelection(0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        applySelectionPositions();
        // The province list takes focus first, which matches focusIndex 0 set by
        // SetOperatorView.show.
        provinceList.requestFocus();
    }

    public boolean requestProvinceFocus() {
        return provinceList.requestFocus();
    }

    public boolean requestResetFocus() {
        return resetButton.requestFocus();
    }

    /**
     * Moves focus to the operator list only from the reset button or the province list. A false
     * return tells SetOperatorView to report the key as unhandled.
     */
    public boolean requestOperatorFocus() {
        if (resetButton.hasFocus() || provinceList.hasFocus())
            return operatorList.requestFocus();
        else
            return false;
    }

    public MainUpView getFocusView() {
        return mainUpView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The highlight follows a row only while its list holds focus; selection changes in an
        // unfocused list leave it where it is.
        if (mainUpView != null && parent.hasFocus()) {
            mainUpView.setFocusView(view, 1.0f);
        }

        if (parent == provinceList) {
            // The arrow hints at more rows below, so it is hidden on the last province (index 31)
            // and shown again for any other row.
            if (position == provinceNames.length - 1) {
                promptArrow.setVisibility(View.INVISIBLE);
            } else if (promptArrow.getVisibility() != View.VISIBLE) {
                promptArrow.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == provinceList) {
            // A click on the row that is already marked is ignored. That row is the selected one
            // if a selection exists, otherwise the focused one. For example, with focused 5 and no
            // selection, clicking 5 returns here, while clicking 7 sets the selection to 7.
            // Clicking 5 after that sets it to 5, which equals focused again, so confirm will see
            // no change.
            if ((provinceAdapter.getSelectedPosition() == -1 && position == provinceAdapter.getFocusedPosition())
                    || (provinceAdapter.getSelectedPosition() != -1 && position == provinceAdapter.getSelectedPosition())) {
                return;
            }

            provinceAdapter.setSelectedPosition(position);
            // Redraws the rows so the icon moves to the new row and leaves the old one.
            provinceAdapter.notifyDataSetChanged();
        } else {
            if ((operatorAdapter.getSelectedPosition() == -1 && position == operatorAdapter.getFocusedPosition())
                    || (operatorAdapter.getSelectedPosition() != -1 && position == operatorAdapter.getSelectedPosition())) {
                return;
            }

            operatorAdapter.setSelectedPosition(position);
            operatorAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            String provinceName;
            String operatorName;
            // Set only when a list's selection differs from its stored position, so confirming an
            // untouched panel saves nothing.
            boolean needSave = false;

            if (provinceAdapter.getSelectedPosition() != -1
                    && provinceAdapter.getSelectedPosition() != provinceAdapter.getFocusedPosition()) {
                provinceName = provinceFullNames[provinceAdapter.getSelectedPosition()];
                needSave = true;
            } else if (provinceAdapter.getFocusedPosition() != -1) {
                provinceName = provinceFullNames[provinceAdapter.getFocusedPosition()];
            } else {
                // Fallback when nothing was stored or chosen; the value also appears in
                // provinceFullNames.
                provinceName = "上海市";
            }

            if (operatorAdapter.getSelectedPosition() != -1
                    && operatorAdapter.getSelectedPosition() != operatorAdapter.getFocusedPosition()) {
                operatorName = operatorNames[operatorAdapter.getSelectedPosition()];
                needSave = true;
            } else if (operatorAdapter.getFocusedPosition() != -1) {
                operatorName = operatorNames[operatorAdapter.getFocusedPosition()];
            } else {
                // Fallback with the same value as operatorNames[0].
                operatorName = "电信";
            }

            if (needSave) {
                // The channel code is read before the save and passed back to the channel
                // controller afterward.
                String currentCode = activity.getChannelController().h().getString("code");
                activity.getDataManager().d().a(provinceName, operatorName, null, null, true);
                activity.getDataManager().a(provinceName);
                activity.showToast("保存成功");
                activity.getChannelController().a(currentCode);
            }

            // Confirm always closes the panel, whether or not anything was saved.
            activity.clearCurrentSeldanixView();
            activity.getChannelController().a(0);
        } else if (v == resetButton) {
            // Reset reads the current code first, just as confirm does, and hands it back only
            // after the panel is cleared.
            String currentCode = activity.getChannelController().h().getString("code");
            activity.getDataManager().d().d();
            activity.getDataManager().a(activity.getDataManager().b().b());
            activity.clearCurrentSeldanixView();
            activity.getChannelController().a(0);
            activity.showToast("已恢复默认设置");
            activity.getChannelController().a(currentCode);
        }
    }

    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }
}
