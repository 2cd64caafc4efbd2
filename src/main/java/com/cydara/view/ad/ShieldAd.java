/*
 * Shows a promoted app's image in the activity's floatChannelAd view, using data from the
 * ShieldChannelAdManager for this position, and reports start and end through dispatchStart and
 * dispatchEnd. load2 shows the ad at once if the manager is already loaded; otherwise it registers
 * a callback that posts showAd to the main thread on success. The adHidden flag is set by hideAd
 * and never cleared here, so a load that finishes after hiding shows nothing.
 */
package com.cydara.view.ad;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.cydara.model.ManagerLoadCallback;
import com.cydara.model.ad.DistributionLog;
import com.cydara.model.ad.ShieldChannelAdManager;
import com.cydara.model.bean.RecomApp;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.util.Utils;

public class ShieldAd extends Ad {
    private MainActivity activity;
    private String position;
    ShieldChannelAdManager manager;
    private boolean adHidden;

    public ShieldAd(MainActivity activity, String position) {
        this.activity = activity;
        this.position = position;
    }

    public void load2() {
        manager = ShieldChannelAdManager.getInstance(activity.getApplicationContext(),position);
        if (manager.isLoaded()) {
            showAd();
        }else {
            manager.setLoadCallback(new ManagerLoadCallback() {
                @Override
                public void onLoaded(boolean success) {
                    if(success)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                                     @Override
                                                                     public void run() {
                                                                         showAd();
                                                                     }
                                                                 });
                }
            });
        }
    }

    private void showAd() {
        if(adHidden)
            return;
        final RecomApp app = manager.getRecomApp();
        // With no app available, nothing is shown and dispatchStart is not called, so hideAd's
        // visibility check will not fire dispatchEnd either.
        if(app != null) {
            dispatchStart();
            DistributionLog.log(manager.getPosition(), app.getPackageName(), "show",null);
            ImageView adView = (ImageView) activity.findViewById(R.id.floatChannelAd);
            adView.setVisibility(View.VISIBLE);
            Glide.with(activity).load(app.getImgUrl()).into(adView);
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The installed check runs on each click, so an app installed after the ad
                    // appeared is launched directly rather than offered for download.
                    if (PackageUtils.isPackageExisted(activity, app.getPackageName())) {
                        DistributionLog.log(manager.getPosition(), app.getPackageName(),"enter",null);
                        Utils.startApp(activity, app.getStartParams(), app.getPackageName());
                    } else {
                        DownloadDialog dialog = new DownloadDialog(activity);
                        dialog.setApp(app);
                        dialog.setPosition(manager.getPosition());
                        dialog.show();
                    }
                }
            });
            // Moving focus to the ad lets it be clicked without first navigating to it.
            adView.requestFocus();
        }
    }
    public void hideAd(){
        adHidden = true;
        ImageView adView = (ImageView) activity.findViewById(R.id.floatChannelAd);
        // Only a visible ad is cleared and reported as ended, so repeated calls, or hiding before
        // the ad appeared, do not call dispatchEnd.
        if(adView.getVisibility() == View.VISIBLE) {
            adView.setImageDrawable(null);
            adView.setVisibility(View.GONE);
            dispatchEnd();
        }
    }
}
