/*
 * Adapts a string array to a ListView whose rows are scaled by the activity's size ratio and can
 * show a marker icon on one row. Two indexes decide which row gets the icon: focusedPosition and
 * selectedPosition. When selectedPosition is set, it takes precedence over focusedPosition. The
 * owning screen sets both through the setters and calls notifyDataSetChanged to redraw. When
 * METV.b() is true, the text colour also depends on whether the list has focus.
 */
package com.cydara.view;

import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydara.tv.METV;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;

public class ProvinceAdapter extends BaseAdapter {
    /**
     * Read once from the activity in the constructor; every pixel size in getView is a design
     * value multiplied by it.
     */
    private float sizeRatio;

    private MainActivity activity;
    private ListView listView;
    private LayoutInflater inflater;
    private String[] provinces;
    /**
     * Index of the row marked when there is no selection; -1 means no row is marked.
     */
    private int focusedPosition = -1;
    /**
     * Index of the row the user picked; while it is not -1 it decides the marked row alone and
     * focusedPosition is ignored.
     */
    private int selectedPosition = -1;

    public ProvinceAdapter(MainActivity activity, String[] provinces, ListView listView) {
        this.listView = listView;
        this.activity = activity;
        this.provinces = provinces;
        sizeRatio = this.activity.getSizeRatio();
        inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public int getCount() {
        // A null array is treated as an empty list, so the ListView asks for no rows.
        return provinces == null ? 0 : provinces.length;
    }

    @Override
    public Object getItem(int position) {
        return provinces[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProvinceViewHold holder;

        // Sizes and margins are set only when a row is inflated; recycled rows keep them, so they
        // never need resetting in the else branch.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_set_province, null);
            holder = new ProvinceViewHold();
            convertView.setTag(holder);
            // For example, a ratio of 1.5 gives a 90 px minimum height, a 30 px left margin and 36
            // px text.
            convertView.setMinimumHeight((int) (60 * sizeRatio));
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_set_province_item_name);
            holder.focusIcon = (ImageView) convertView.findViewById(R.id.iv_set_province_item_focus);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameText.getLayoutParams();
            params.leftMargin = (int) (20 * sizeRatio);
            holder.nameText.setLayoutParams(params);
            holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * sizeRatio);

            params = (RelativeLayout.LayoutParams) holder.focusIcon.getLayoutParams();
            params.width = (int) (28 * sizeRatio);
            params.height = (int) (28 * sizeRatio);
            params.rightMargin = (int) (18 * sizeRatio);
            holder.focusIcon.setLayoutParams(params);
        } else {
            holder = (ProvinceViewHold) convertView.getTag();
        }

        holder.nameText.setText(provinces[position]);

        // With selectedPosition = 3 and focusedPosition = 5, only row 3 shows the icon; with
        // selectedPosition = -1, row 5 shows it.
        if (selectedPosition != -1) {
            if (position == selectedPosition) {
                holder.focusIcon.setVisibility(View.VISIBLE);
                holder.focusIcon.setImageResource(R.drawable.selector_set_item_icon);
            } else if (holder.focusIcon.getVisibility() == View.VISIBLE) {
                holder.focusIcon.setVisibility(View.GONE);
            }
        } else if (focusedPosition == position) {
            holder.focusIcon.setVisibility(View.VISIBLE);
            holder.focusIcon.setImageResource(R.drawable.selector_set_item_icon);
        } else if (holder.focusIcon.getVisibility() == View.VISIBLE) {
            holder.focusIcon.setVisibility(View.GONE);
        }

        if (METV.b()) {
            // The lighter colour is used only for the list's selected row while the list itself is
            // unfocused; every other case uses the text_color state list.
            if (listView.hasFocus() || listView.getSelectedItemPosition() != position) {
                ColorStateList colorStateList = activity.getResources().getColorStateList(R.color.text_color);
                holder.nameText.setTextColor(colorStateList);
            } else {
                holder.nameText.setTextColor(activity.getResources().getColor(R.color.text_color_light));
            }
        }

        return convertView;
    }

    public void setSelectedPosition(int position){
        selectedPosition = position;
    }

    public void setFocusedPosition(int position) {
        focusedPosition = position;
    }

    public int getFocusedPosition() {
        return focusedPosition;
    }

    public int getSelectedPosition(){
       return selectedPosition;
    }

    class ProvinceViewHold {
        TextView nameText;
        ImageView focusIcon;
    }
}
