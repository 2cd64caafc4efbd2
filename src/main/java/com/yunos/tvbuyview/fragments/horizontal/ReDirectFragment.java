/*
 * Shows a QR code that opens the current item on a phone, with a colored tip above it.
 * onCreateView reads the SKU detail from the action and decides, from the trade redirect URL,
 * whether to add a hybrid flag. showQRCode then builds the link, and getQrCodeBitmap encodes it
 * with a logo at a size taken from a dimension resource. Create it through newInstance so the
 * context and action are set before the view is created.
 */
package com.yunos.tvbuyview.fragments.horizontal;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.yunos.baseservice.clouduuid.CloudUUID;
import com.cydara.tv.R;
import com.yunos.tvbuyview.fragments.InnerDirectAction;
import com.yunos.tvbuyview.fragments.base.ContentFragment;
import com.yunos.tvbuyview.model.TBDetailResultV6;
import com.yunos.tvbuyview.util.QRCodeManager;
import com.yunos.tvbuyview.util.TvBuyLog;

public class ReDirectFragment extends ContentFragment {

    private static final String TAG = "ReDirectFragment";
    private ImageView qrCode_image;
    private TextView tvQrcTip;
    private LinearLayout llDetailQrcBg;

    public static ReDirectFragment newInstance(final Context context,
                                               final InnerDirectAction action) {
        ReDirectFragment fragment = new ReDirectFragment();
        fragment.mContext = context;
        fragment.mAction = action;
        return fragment;
    }


    @Override
    public void destroyView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TBDetailResultV6 skuDetail = mAction.getSkuDetail();
        // True only when trade data exists, has a redirect URL and that URL contains "trip"; the
        // flag only changes the QR link.
        boolean isJhs = skuDetail.getData().getTrade() != null && skuDetail.getData().getTrade().getRedirectUrl() != null
                && skuDetail.getData().getTrade().getRedirectUrl().contains("trip");

        View convertView = LayoutInflater.from(mContext).inflate(R.layout.pop_detail_qrc, null);
        qrCode_image = (ImageView) convertView.findViewById(R.id.qrCode_image);
        tvQrcTip = (TextView) convertView.findViewById(R.id.tv_qrc_tip);

        if (mAction != null && mAction.getFloatLayerBackground() != 0) {
            llDetailQrcBg = (LinearLayout) convertView.findViewById(R.id.ll_detail_qrc_bg);
            llDetailQrcBg.setBackgroundResource(mAction.getFloatLayerBackground());
        }

        showQRCode(skuDetail.getData().getItem().getItemId(), isJhs);
        return loadViewWithAnimation(convertView);
    }

    private void showQRCode(String itemId, boolean isJhs) {
        String qr = "支持【手机淘宝】【手机天猫】【支付宝】";
        SpannableString spannableString = new SpannableString(qr);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff5500"));
        // The offsets assume this exact 19-character text. The three spans cover indices 2–7, 8–13
        // and 14–18, one bracketed group each, so changing the text means recomputing all three.
        spannableString.setSpan(span, 2, qr.length() - 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span = new ForegroundColorSpan(Color.parseColor("#ff0036"));
        spannableString.setSpan(span, 8, qr.length() - 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        span = new ForegroundColorSpan(Color.parseColor("#56b9fb"));
        spannableString.setSpan(span, 14, qr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvQrcTip.setText(spannableString);

        // Both links carry the item id and the value of CloudUUID.a() twice, once as its own
        // parameter and once inside orderMarker. The flagged branch differs only by adding
        // hybrid=true.
        String itemUrl = "";
        if (!isJhs) {
            itemUrl = "http://m.tb.cn/ZvCmA0?id=" + itemId + "&w-ostvuuid=" + CloudUUID.a()
                    + "&w-ostvclient=zalriria" + "&orderMarker=v:w-ostvuuid*" + CloudUUID.a()
                    + ",w-ostvclient*zalriria";
        } else {
            itemUrl = "http://m.tb.cn/ZvCmA0?id=" + itemId + "&hybrid=true" + "&w-ostvuuid=" + CloudUUID.a()
                    + "&w-ostvclient=zalriria" + "&orderMarker=v:w-ostvuuid*" + CloudUUID.a()
                    + ",w-ostvclient*zalriria";
        }
        TvBuyLog.d(TAG, "二维码地址 : itemUrl = " + itemUrl);

        Resources res = mContext.getResources();
        // The decoded icon is passed on as the logo drawn into the code.
        Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.tvtao_icon_direct_tbao_app);
        Bitmap bitmap = getQrCodeBitmap(itemUrl, logo);

        qrCode_image.setImageBitmap(bitmap);
    }

    private Bitmap getQrCodeBitmap(String itemUrl, Bitmap bitmap) {
        Bitmap tempBitmap = null;
        // Width and height both come from one dimension resource in pixels, so the code is square
        // and scales with screen density.
        int dp_318 = mContext.getResources().getDimensionPixelSize(R.dimen.dp_318);
        try {
            tempBitmap = QRCodeManager.create2DCode(itemUrl, dp_318, dp_318, bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return tempBitmap;
    }
}
