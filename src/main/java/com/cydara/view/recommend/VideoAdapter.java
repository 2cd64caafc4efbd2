package com.cydara.view.recommend;

import android.app.Activity;
import android.os.Build;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.seldanix.process_utils.PackageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cydara.model.METVLog;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.tv.R;
import com.cydara.util.Utils;
import com.cydara.view.widget.RoundedCornersTransform;

import java.util.List;

/**
 * Adapter that both creates and binds its own holders; subclasses supply only the click hook. The
 * RecyclerView reference exists only while attached, so the listeners below rely on being called
 * while attached.
 */
public abstract class VideoAdapter extends RecyclerView.Adapter {
    private List<RecommendVideo> videos;
    private RecyclerView recyclerView;
    private View.OnFocusChangeListener itemFocusChangeListener;
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Every item view gets this listener in createItemViewHolder, so the cast to
            // VideoViewHolder holds for any view it fires on.
            VideoViewHolder _VideoViewHolder = (VideoViewHolder) recyclerView.getChildViewHolder(v);
            // The name is selected while focused so that the marquee set below can scroll.
            _VideoViewHolder.nameView.setSelected(hasFocus);

            // Before API 21 the focus scale is animated here in code; on 21 and later no scaling
            // is done in this listener.
            if (Build.VERSION.SDK_INT < 21) {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                }
            }

            // Focused items scroll a long name as a marquee; unfocused ones fall back to an end
            // ellipsis.
            if (hasFocus) {
                _VideoViewHolder.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else {
                _VideoViewHolder.nameView.setEllipsize(TextUtils.TruncateAt.END);
            }

            if (itemFocusChangeListener != null) {
                itemFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The adapter position indexes straight into videos, so the list must match what is
            // shown.
            int _Position = recyclerView.getChildAdapterPosition(v);
            RecommendVideo _Video = videos.get(_Position);

            // For this source package, the launch goes to the alternate package only when the VOD
            // property allows it and that package is installed; otherwise the normal checks below
            // apply.
            if ("com.ktcp.video".equals(_Video.getSource().getPackageName()) && isVodAllowed() && PackageUtils.isPackageExisted(activity.getApplication(), "com.ktcp.tvvideo")) {
                METVLog.logAppLaunch(activity.getApplicationContext(), _Video.getSource().getPackageName(), "metv|" + logTag + "|" + _Video.getName());
                Utils.launchSource(v.getContext(), _Video.getSource(), "com.ktcp.tvvideo");
            } else if (PackageUtils.isPackageExisted(v.getContext(), _Video.getSource().getPackageName())) {
                METVLog.logAppLaunch(activity.getApplicationContext(), _Video.getSource().getPackageName(), "metv|" + logTag + "|" + _Video.getName());
                Utils.launchSource(v.getContext(), _Video.getSource(), null);
            } else {
                ApkDownloadDialog _ApkDownloadDialog = new ApkDownloadDialog(activity);
                _ApkDownloadDialog.setVideo(_Video);
                _ApkDownloadDialog.setFromPage("metv|" + logTag + "|" + _Video.getName());
                _ApkDownloadDialog.show();
            }
            // Runs after every branch, including the download dialog path.
            onItemClick(_Position);
        }
    };

    public void setItemFocusChangeListener(View.OnFocusChangeListener listener) {
        itemFocusChangeListener = listener;
    }

    private String logTag;
    private Activity activity;
    private RequestOptions requestOptions;

    public VideoAdapter(Activity activity, String logTag) {
        this.logTag = logTag;
        this.activity = activity;
        RoundedCornersTransform _RoundedCornersTransform = new RoundedCornersTransform(activity, activity.getResources().getDimension(R.dimen.x5));
        _RoundedCornersTransform.setCorners(true, true, false, false);
        // Only the top two corners are rounded, with radius dimen x5.
        requestOptions = RequestOptions.bitmapTransform(_RoundedCornersTransform).override(0, 0);;
    }

    /**
     * The list is stored by reference and nothing here calls notifyDataSetChanged; a null list
     * means zero items.
     */
    public void setVideos(List<RecommendVideo> videos) {
        this.videos = videos;
    }

    /**
     * VOD is disallowed when the system property is "1" or "iqiyi"; if it is unset or has any
     * other value, VOD is allowed.
     */
    private boolean isVodAllowed() {
        String _V = Utils.getSystemProperty("ro.code.vod", (String) null);
        return !("1".equals(_V)) && !("iqiyi".equals(_V));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public abstract void onItemClick(int position);

    private View.OnKeyListener itemKeyListener;

    public void setItemKeyListener(View.OnKeyListener l) {
        itemKeyListener = l;
    }

    public VideoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so layout params from the root of item_video are not applied.
        View _ItemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, null);
        _ItemView.setOnFocusChangeListener(focusListener);
        _ItemView.setOnClickListener(clickListener);
        // Takes the key listener set at this moment; setting one later does not reach holders
        // already created.
        _ItemView.setOnKeyListener(itemKeyListener);
        return new VideoViewHolder(_ItemView);
    }

    public void bindViewHolder(VideoViewHolder holder, int position) {
        RecommendVideo _Video = videos.get(position);
        holder.nameView.setText(_Video.getName());
        holder.scoreView.setText(_Video.getScore());

        Glide.with(holder.itemView.getContext()).load(_Video.getPicture()).apply(requestOptions).into(holder.posterView);

        // The "precise" type gets one tag image; every other type, null included, gets the other.
        if ("precise".equals(_Video.getType())) {
            holder.tagView.setBackgroundResource(R.mipmap.ic_cnzz);
        } else {
            holder.tagView.setBackgroundResource(R.mipmap.ic_cnxh);
        }
    }

    @Override
    public int getItemCount() {
        return videos == null ? 0 : videos.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((VideoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) {
        return createItemViewHolder(p, t);
    }
}
