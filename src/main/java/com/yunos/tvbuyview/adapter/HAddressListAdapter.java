/*
 * Shows addresses as a horizontal row of cards in a RecyclerView and keeps track of which single
 * card is marked selected. Two fields share that selection state: selectView holds the selected
 * view and lastPosition holds its position. Binding, clicks and key presses all read or update
 * them. When a card gains focus, its text turns highlight blue and its position goes to the
 * OnFocusChangeListener. A click marks the card selected and hands its Address to the
 * DataControlDelegate. Both callbacks are called without a null check, so they must be set before
 * the list can take focus or clicks.
 */
package com.yunos.tvbuyview.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.tv.R;
import com.yunos.tvbuyview.model.Address;
import com.yunos.tvbuyview.util.TvBuyLog;

import java.util.List;

public class HAddressListAdapter extends RecyclerView.Adapter<HAddressListAdapter.ViewHolder> {
    private final static String TAG = HAddressListAdapter.class.getName();
    private Context mContext;
    private List<Address> addressData;
    /**
     * Item view currently shown as selected; a click on a different card clears its selected
     * state.
     */
    private View selectView = null;
    /**
     * Position that onBindViewHolder draws as selected; starting at 0 makes the first card
     * selected before any click.
     */
    private int lastPosition = 0;
    private DataControlDelegate delegate;
    private OnFocusChangeListener mOnFocusChangeListener;
    /**
     * Keeps the caller's list by reference, so getItemCount and binding always read its current
     * contents.
     */
    public HAddressListAdapter(Context context,List<Address> addressData){
        this.addressData = addressData;
        this.mContext = context;

    }

    public void setDelegate(DataControlDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener){
        mOnFocusChangeListener = onFocusChangeListener;
    }


    @Override
    public int getItemCount() {
        return addressData.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_horizontal_address, parent, false);
        view.setSelected(false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Address address = addressData.get(position);
        holder.tvName.setText(address.getFullName() + "   " + address.getMobile());
        holder.tvAddress.setText(address.getFullAddress());
        // Recycled views may carry a selected state from an earlier position, so every bind resets
        // it explicitly.
        if (position != lastPosition){
            holder.itemView.setSelected(false);
        }else {
            // The first time position 0 is bound, before any click has set selectView, its view is
            // remembered so a later click on another card can deselect it.
            if (lastPosition == 0 && selectView == null){
                selectView = holder.itemView;
            }
            holder.itemView.setSelected(true);
        }
        // The position stored in the tag is read back when focus arrives and passed on to the
        // listener.
        holder.itemView.setTag(position);
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    holder.tvAddress.setTextColor(mContext.getResources().getColor(R.color.color33aaff));
                    holder.tvName.setTextColor(mContext.getResources().getColor(R.color.color33aaff));
                    int position = (int) v.getTag();
                    TvBuyLog.e(TAG,"position = "+ position);
                    // Reports the focused card's position; the listener must already be set, since
                    // it is called unchecked.
                    mOnFocusChangeListener.onFocusChange(position);
                }else {
                    holder.tvAddress.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                    holder.tvName.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TvBuyLog.d("addressAdapter", "view " + v + "  position : " + position);
                // Clears the highlight on the previously selected card, if it is a different view.
                if (v != selectView && selectView != null) {
                    selectView.setSelected(false);
                }
                // A card that is already selected is just confirmed again; otherwise it becomes
                // selected and lastPosition is updated so later rebinds keep it highlighted.
                if (v.isSelected()) {
                    selectView = v;
                    delegate.onOK(address);
                } else {
                    v.setSelected(true);
                    lastPosition = position;
                    selectView = v;
                    delegate.onOK(address);
                }
            }
        });
        holder.itemView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the key so focus cannot leave the row: with 3 addresses,
                // LEFT on position 0 and RIGHT on position 2 are swallowed.
                if (position == 0 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
                    return true;
                }else if (position == addressData.size() - 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
                    return true;
                }
                return false;
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvAddress;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.text_name);
            tvAddress = (TextView) itemView.findViewById(R.id.text_address);
        }
    }

    /**
     * Receives the address of the card the user clicked.
     */
    public interface DataControlDelegate {
        void onOK(Address address);
    }

    /**
     * Receives the adapter position of the card that just gained focus.
     */
    public interface OnFocusChangeListener{
        void onFocusChange(int position);
    }
}
