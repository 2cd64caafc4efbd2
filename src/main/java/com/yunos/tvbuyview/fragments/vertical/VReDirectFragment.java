/*
 * Shows a QR code that encodes an item link built from the current SKU detail, in a layout sized
 * to the host's display width. onCreateView reads the detail from mAction, checks whether the
 * trade redirect URL marks the item as a trip, builds the link, and passes it with an embedded
 * logo to getQrCodeBitmap for rendering.
 */
package com.yunos.tvbuyview.fragments.vertical;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.yunos.baseservice.clouduuid.CloudUUID;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.TBDetailResultV6;
import com.yunos.tvbuyview.util.QRCodeManager;
import com.yunos.tvbuyview.util.TvBuyLog;

public class VReDirectFragment extends ContentFragment {

    private static final String TAG = "VReDirectFragment";
    ImageView iv_qrcode_view;

    public static VReDirectFragment newInstance(Context context,
                                                InnerDirectAction mAction) {
        VReDirectFragment fragment = new VReDirectFragment();
        fragment.mContext = context;
        fragment.mAction = mAction;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        TBDetailResultV6 mResult = mAction.getSkuDetail();
        boolean isTrip = false;
        // isTrip stays false when the trade or its redirect URL is null, and becomes true only
        // when the redirect URL contains the substring "trip".
        if (mResult.getData().getTrade() != null && mResult.getData().getTrade().getRedirectUrl() != null && mResult.getData().getTrade().getRedirectUrl().contains("trip")) {
            isTrip = true;
        }

        View mRootView = LayoutInflater.from(mContext).inflate(R.layout.pop_detail_vertiacl_qrc, null);

        mRootView.findViewById(R.id.tv_taobao_resize_layout).getLayoutParams().width = mAction.getDisplayPixel();

        iv_qrcode_view = (ImageView) mRootView.findViewById(R.id.iv_qrcode_view);

        String itemId = mResult.getData().getItem().getItemId();

        String itemUrl = "";

        // The two links differ only by the extra hybrid=true parameter for trip items. Each link
        // calls CloudUUID.a() twice, once for each place its value appears.
        if (!isTrip) {

            itemUrl = "http://m.tb.cn/ZvCmA0?id=" + itemId + "&w-ostvuuid=" + CloudUUID.a() + "&w-ostvclient=zalriria&orderMarker=v:w-ostvuuid*" + CloudUUID.a() + ",w-ostvclient*zalriria";

        } else {

            itemUrl = "http://m.tb.cn/ZvCmA0?id=" + itemId + "&hybrid=true" + "&w-ostvuuid=" + CloudUUID.a() + "&w-ostvclient=zalriria&orderMarker=v:w-ostvuuid*" + CloudUUID.a() + ",w-ostvclient*zalriria";
        }

        TvBuyLog.e(TAG, "二维码地址 : itemUrl = " + itemUrl);

        //二维码中间图片
        Bitmap Logo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tvtao_icon_direct_tbao_app);
        // This may be null if encoding failed, in which case setImageBitmap leaves the view
        // without an image.
        Bitmap bitmap = getQrCodeBitmap(itemUrl, Logo);
        iv_qrcode_view.setImageBitmap(bitmap);

        return loadViewWithAnimation(mRootView);
    }

    /**
     * Renders a square code whose side is the dp_267 dimension in pixels. A WriterException is
     * printed and null is returned instead of the exception being passed to the caller.
     */
    private Bitmap getQrCodeBitmap(String itemUrl, Bitmap logo) {
        Bitmap bitmap = null;
        int two_code_w_h = mContext.getResources().getDimensionPixelSize(R.dimen.dp_267);
        try{
            bitmap = QRCodeManager.create2DCode(itemUrl, two_code_w_h, two_code_w_h, logo);
        }catch(WriterException e){
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void destroyView() {

    }
}
