/*
 * Shows addresses as vertical cards in a gallery-style list and keeps two separate pieces of
 * selection state. selectPosition is the chosen index, which starts at the first address with
 * status 1. selectedAddress is the deliver id whose card shows the toggle icon. The focus flag
 * changes the district text color and the toggle icon's image, and setHasFocus redraws the list
 * when it changes.
 */
package com.yunos.tvbuyview.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yunos.tv.app.widget.AbsGallery;
import com.cydara.tv.R;
import com.yunos.tvbuyview.model.Address;
import com.yunos.tvbuyview.widget.AddressView;

import java.util.List;

public class VAddressListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Address> mAddresses;
	/**
	 * Set once in the constructor, so changes to the list made later do not change getCount.
	 */
	private int mCount = 0;
	private String selectedAddress;
	private int selectPosition = -1;
	private boolean hasFocus = false;

	public VAddressListAdapter(Context context, List<Address> addressList) {
		this.mContext = context;
		this.mAddresses = addressList;
		mCount = mAddresses.size();
		for (int i = 0; i < mCount; i++) {
			// The first address with status 1 becomes the initial selection. If there is none,
			// selectPosition stays -1, and getSelectionItem and getSelectionId then return
			// null.
			if (mAddresses.get(i).getStatus() == 1) {//默认选择的地址
				setSelectPosition(i);
				break;
			}
		}
	}

	/**
	 * Does not notify the list; the toggle icon moves on the next redraw.
	 */
	public void setSelectedAddress(String selectedAddress) {
		this.selectedAddress = selectedAddress;
	}

	public void setHasFocus(boolean hasFocus) {
		this.hasFocus = hasFocus;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Address getItem(int position) {

		// Has no range check, so an out-of-range position throws.
		return mAddresses.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public Integer getSelectPosition() {
		return selectPosition;
	}

	public String getSelectionId() {
		Address item = getSelectionItem();
		return item == null ? null : item.getDeliverId();
	}

	public Address getSelectionItem() {
		int position = getSelectPosition();
		if (position < 0) {
			return null;
		}
		return getItem(position);
	}

	/**
	 * Does not check the value against the list; getSelectionItem reads getItem at this position,
	 * so it must be negative or inside the list.
	 */
	public void setSelectPosition(Integer selectPosition) {
		this.selectPosition = selectPosition;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		AddressView addressView;
		if (v == null) {
			// Inflated without a parent; the layout params set before returning give the card its
			// size.
			addressView = (AddressView) LayoutInflater.from(mContext).inflate(R.layout.item_vertical_address, null);
			addressView.usernameTextView = (TextView) addressView.findViewById(R.id.name);
			addressView.addressDistrictTextView = (TextView) addressView.findViewById(R.id.district);
			addressView.addressDetailTextView = (TextView) addressView.findViewById(R.id.address);
			addressView.addressMobileTextView = (TextView) addressView.findViewById(R.id.phone);
			addressView.addressToggle = (ImageView) addressView.findViewById(R.id.address_toggle);
			v = addressView;
		} else {
			addressView = (AddressView) v;
		}
		Address address = getItem(position);
		addressView.usernameTextView.setText(address.getFullName());
		// Joins province, city and area with two spaces each, and missing parts become empty. A
		// province "A", a null city and an area "C" give "A    C".
		addressView.addressDistrictTextView.setText(String.format("%s  %s  %s", nullToEmpty(address.getProvince()), nullToEmpty(address.getCity()), nullToEmpty(address.getArea())));
		// ARGB colors: opaque white while the list has focus, 0xffaabbcc otherwise.
		addressView.addressDistrictTextView.setTextColor(hasFocus ? 0xffffffff : 0xffaabbcc);
		addressView.addressDetailTextView.setText(address.getAddressDetail());
		addressView.addressMobileTextView.setText(address.getMobile());
		AbsGallery.LayoutParams params = new AbsGallery.LayoutParams(AbsGallery.LayoutParams.MATCH_PARENT, AbsGallery.LayoutParams.MATCH_PARENT);
		// Only the card whose deliver id equals selectedAddress shows the toggle; while
		// selectedAddress is null no card shows it. Each address must have a non-null deliver id.
		if (address.getDeliverId().equals(selectedAddress)) {
			addressView.addressToggle.setVisibility(View.VISIBLE);
			addressView.addressToggle.setImageResource(hasFocus ? R.drawable.tvtao_v_address_toggle_focus : R.drawable.tvtao_v_address_toggle);
		} else {
			addressView.addressToggle.setVisibility(View.GONE);
		}
		v.setLayoutParams(params);
		return v;
	}

	private String nullToEmpty(String v) {
		return v == null ? "" : v;
	}

}
