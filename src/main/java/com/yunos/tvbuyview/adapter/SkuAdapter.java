/*
 * Shows one row of SKU property values from a SkuEngine and keeps each item's selected, enabled
 * and focused look in step with the engine. Each bound holder is cached by position. Clicking an
 * enabled value adds it to or removes it from the engine's selection. updateValueViewStatus then
 * rebinds every cached holder, so the state stored in each PropItem is redrawn without notifying
 * the RecyclerView. A focus change on a card rebinds just that card to change its text color.
 * After dropFocus, the next attached item that qualifies takes focus.
 */
package com.yunos.tvbuyview.adapter;

import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.base.SkuEngine;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.List;

public class SkuAdapter extends RecyclerView.Adapter<SkuAdapter.ViewHolder> {
    private static final String TAG = "SkuAdapter";
    private LinearLayoutManager linearLayoutManager;
    private Context mContext;
    private List<SkuEngine.PropItem> mDatas;
    /**
     * Maps each position to the last holder bound there; binding a position again replaces its
     * entry.
     */
    private SparseArray<ViewHolder> cachedViewHolder = new SparseArray<>();
    private SkuEngine mSkuEngine;
    // 是否标记了要聚焦
    private boolean markFocus = false;

    public SkuAdapter(Context context, LinearLayoutManager linearLayoutManager, List<SkuEngine.PropItem> valueItems, SkuEngine skuEngine) {
        mSkuEngine = skuEngine;
        this.linearLayoutManager = linearLayoutManager;
        mDatas = valueItems;
        mContext = context;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_horizontal_sku_view, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int mPostion) {
        cachedViewHolder.put(mPostion, holder);
        SkuEngine.PropItem propItem = mDatas.get(mPostion);
        holder.propItem = propItem;
        holder.mPostion = mPostion;
        // Selected and enabled state come from the PropItem. Text color is grey for disabled
        // values, blue for enabled values that have focus, and white otherwise.
        holder.itemView.setSelected(propItem.selected);
        holder.itemView.setEnabled(propItem.enable);
        if (!holder.propItem.enable) {
            holder.mTxt.setTextColor(mContext.getResources().getColor(R.color.color6f89a3));
        } else {
            // When a focus change triggers a rebind, isFocused already gives the new state, so the
            // color matches it.
            if (holder.itemView.isFocused()) {
                holder.mTxt.setTextColor(mContext.getResources().getColor(R.color.color33aaff));
            } else {
                holder.mTxt.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
            }
        }

        holder.mTxt.setText(propItem.valueName);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Rebinds with the holder's stored position so the text color follows the focus
                // state.
                onBindViewHolder(holder, holder.mPostion);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TvBuyLog.d(TAG, "click to data = " + holder.propItem);
                // Clicks on disabled values do nothing. Enabled values toggle in the engine, and
                // then every cached card is redrawn from its PropItem.
                if (holder.propItem.enable) {
                    if (holder.propItem.selected)
                        mSkuEngine.selectedPropDelete(holder.propItem);
                    else
                        mSkuEngine.selectedPropAdd(holder.propItem);
                    updateValueViewStatus(null);
                }
            }
        });
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Uses the layout manager to find the item's position and swallows LEFT on the
                // first item and RIGHT on the last, so focus stays in the row.
                if (linearLayoutManager != null) {
                    View focusView = linearLayoutManager.findContainingItemView(v);
                    if (focusView != null) {
                        int position = linearLayoutManager.getPosition(focusView);
                        if (position == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            return true;
                        } else if (position == getItemCount() - 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The first attached item that is enabled, selected, or at position 4 or later takes focus
        // and clears the mark. For example, if positions 0 to 3 are disabled and unselected, they
        // are skipped and position 4 takes focus.
        if (markFocus) {
            int position = holder.getAdapterPosition();
            if (position < mDatas.size() && position >= 0) {
                if (mDatas.get(position).enable || mDatas.get(position).selected || position >= 4 || position == mDatas.size()) {
                    holder.itemView.requestFocus();
                    markFocus = false;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    /**
     * Rebinds every cached holder at its stored position.
     */
    public void updateValueViewStatus(SkuEngine.PropItem valueItem) {
        for (int i = 0; i < cachedViewHolder.size(); i++) {
            ViewHolder holder = cachedViewHolder.valueAt(i);
            onBindViewHolder(holder, holder.mPostion);
        }

    }

    public void dropFocus() {
        markFocus = true;
    }

    /**
     * Stores the bound PropItem and position so the listeners read whatever the holder was most
     * recently bound to.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTxt;
        SkuEngine.PropItem propItem;
        int mPostion;

        private ViewHolder(View itemView) {
            super(itemView);
            mTxt = (TextView) itemView.findViewById(R.id.tv_sku_text);
        }
    }

}
