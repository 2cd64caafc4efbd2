/*
 * Shows a title and a block of text in the menu, with a factory that builds the version-info and
 * feedback pages. Factory.create sets the title and content before the view exists. onCreateView
 * reads them once, and onStart focuses the content view so an injected key listener receives keys.
 * Version info is assembled from app and patch versions, the IP address, a wired MAC read from a
 * system network file and a Wi-Fi MAC whose source depends on the API level.
 */
package com.cydara.view.menu;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.seldanix.live_utils.CurrentAppVersion;
import cn.seldanix.process_utils.SystemInfo;

import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.tv.tinker.TinkerManager;

import java.io.FileInputStream;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 文本内容界面
 */
public class TextFragment extends Fragment {

    /**
     * Title and content are read only in onCreateView, so setTitle and setContent must be called
     * before the view is created; later calls do not update a page already shown.
     */
    private String title;
    private CharSequence content;
    private TextView contentView;
    /**
     * Optional listener supplied by the caller, such as the settings fragment; it is attached to
     * the content view in onCreateView, so it must be set before then.
     */
    private View.OnKeyListener keyListener;

    public void setContent(CharSequence content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_text, null);

        TextView titleView = (TextView) v.findViewById(R.id.tv_text_title);
        TextView contentView = (TextView) v.findViewById(R.id.tv_text_content);

        titleView.setText(title);
        contentView.setText(this.content);

        // The content view is made focusable so it can take focus in onStart and deliver keys to
        // keyListener.
        contentView.setFocusable(true);
        contentView.setOnKeyListener(keyListener);

        this.contentView = contentView;

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Relies on onCreateView having stored contentView.
        this.contentView.requestFocus();
    }

    public void setOnKeyListener(View.OnKeyListener keyListener) {
        this.keyListener = keyListener;
    }

    static class Factory {
        static TextFragment createVersionInfo(Context context) {
            return TextFragment.Factory.create(context.getString(R.string.version_info), TextFragment.Factory.buildVersionInfoText(context));
        }

        /**
         * 反馈成功界面
         */
        static TextFragment createFeedbackSuccess(Context context, int suggestType) {
            String title = context.getString(R.string.feedback_success);
            String suggest = "";
            // Only suggestType 0 to 3 adds the suggestion text; any other value leaves it empty.
            switch (suggestType) {
                case 0:
                case 1:
                case 2:
                case 3:
                    suggest = context.getString(R.string.suggestion);
                    break;
            }
            String promt1 = context.getString(R.string.feedback_success_text) + suggest + "\n\n\n";
            String promt2 = "UUID：" + SystemInfo.getNewUUID(context) + "\n直播版本：" + CurrentAppVersion.getVersionName(context);
            String prompt = promt1 + promt2;
            SpannableString span = new SpannableString(promt1 + promt2);
            // The cast requires a MainActivity context; its size ratio scales the second part of
            // the text.
            float ratio = ((MainActivity) context).getSizeRatio();

            // Only the UUID and version part, from the end of promt1 to the end of the text, is
            // sized at 18 pixels times the ratio; for example, ratio 1.5 gives 27 px. The first
            // part keeps the view's own size.
            span.setSpan(new AbsoluteSizeSpan((int) (18 * ratio)), promt1.length(), prompt.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            return TextFragment.Factory.create(title, span);
        }

        /**
         * 反馈失败界面
         */
        static TextFragment createFeedbackFail(Context context) {
            return TextFragment.Factory.create(context.getString(R.string.feedback_fail), context.getString(R.string.feedback_fail_text));
        }

        /**
         * Only sets title and content; callers attach a key listener afterwards when needed, as
         * onItemClick does for version info.
         */
        static TextFragment create(String title, CharSequence content) {
            TextFragment fragment = new TextFragment();
            fragment.setTitle(title);
            fragment.setContent(content);

            return fragment;
        }

        /**
         * Each entry is followed by two CRLF pairs to leave a blank line; the patch line appears
         * only when TinkerManager reports a non-empty patch version.
         */
        private static String buildVersionInfoText(Context context) {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getResources().getString(R.string.soft_version));
            builder.append(CurrentAppVersion.getVersionName(context));
            builder.append("\r\n");
            builder.append("\r\n");
            String patchVersion = TinkerManager.patchVersion(context);
            if(!TextUtils.isEmpty(patchVersion)){
                builder.append("补丁号:");
                builder.append(patchVersion);
                builder.append("\r\n");
                builder.append("\r\n");
            }

            builder.append(context.getResources().getString(R.string.ip_address)).append(SystemInfo.getIPAddress(true)).append("\r\n").append("\r\n");

            String str = "null ";

            // Reads at most one 8192-byte chunk from the eth0 address file. Any exception or empty
            // read leaves "null " in place, and newlines are then stripped.
            try {
                FileInputStream fin = new FileInputStream("sys/class/net/eth0/address");
                byte[] buffer = new byte[8192];
                int byteCount = fin.read(buffer);
                str = byteCount > 0 ? new String(buffer, 0, byteCount, "utf-8") : "null ";
            } catch (Exception e) {}
            str = str.replaceAll("\n", "");

            builder.append(context.getResources().getString(R.string.mac_address)).append(str).append("\r\n").append("\r\n");
            String wifiMac = getDeviceMacAddress(context);
            builder.append(context.getResources().getString(R.string.wifi_mac_address)).append(wifiMac).append("\r\n").append("\r\n");

            return builder.toString();
        }

        private static String getWifiMacAddress(Context context){
            String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();

            return mac == null ? "" : mac;
        }

        /**
         * API 23 and above read the wlan network interface; older levels ask WifiManager, whose
         * null address becomes an empty string.
         */
        public static String getDeviceMacAddress(Context context) {
            if (Build.VERSION.SDK_INT >= 23) {
                return getWlanMacAddress(context);
            }
            return getWifiMacAddress(context);
        }

        /**
         * Returns the first interface whose display name starts with wlan and that has a hardware
         * address, formatted as lowercase colon-separated hex. For example, bytes 0x0A 0x1B become
         * 0A:1B:, then 0A:1B, then 0a:1b. The string null comes back when no interface matches or
         * listing throws SocketException.
         */
        public static String getWlanMacAddress(Context context) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    if (!TextUtils.isEmpty(networkInterface.getDisplayName())) {
                        if (networkInterface.getDisplayName().startsWith("wlan")) {
                            byte[] addr = networkInterface.getHardwareAddress();
                            if (addr != null && addr.length != 0) {
                                StringBuilder buf = new StringBuilder();
                                byte[] bytes = addr;
                                int length = addr.length;

                                for (int i = 0; i < length; ++i) {
                                    byte b = bytes[i];
                                    buf.append(String.format("%02X:", new Object[]{Byte.valueOf(b)}));
                                }
                                if (buf.length() > 0) {
                                    buf.deleteCharAt(buf.length() - 1);
                                }
                                return buf.toString().toLowerCase();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
            }
            return "null";
        }
    }
}
