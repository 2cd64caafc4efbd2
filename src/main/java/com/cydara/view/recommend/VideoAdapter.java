/*
 * Shows recommended videos in a RecyclerView, binding each item's name, score, poster and tag, and
 * turning a click into an app launch or a download prompt. The adapter keeps the RecyclerView it
 * is attached to, and its shared focus and click listeners use that reference to map a view back
 * to its holder or adapter position. Subclasses supply onItemClick, which runs after every click
 * once the launch or dialog is done. Callers set the list with setVideos and may add extra focus
 * and key listeners; the key listener must be set before item views are created.
 */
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

public abstract class VideoAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, read by position in both binding and click handling; null until setVideos is
     * called, which counts as zero items.
     */
    private List<RecommendVideo> videos;
    private RecyclerView recyclerView;
    private View.OnFocusChangeListener itemFocusChangeListener;
    /**
     * Shared by every item view: it finds the holder through the attached RecyclerView, toggles
     * the name's selected state (a TextView marquee scrolls only while selected) and swaps the
     * ellipsis between marquee and end truncation.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            VideoViewHolder holder = (VideoViewHolder) recyclerView.getChildViewHolder(v);
            holder.nameView.setSelected(hasFocus);

            // Only below Lollipop is focus shown by scaling the item to 1.1 over 100 ms and back;
            // newer releases get no animation from here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (hasFocus) {
                    v.animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start();
                } else {
                    v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(100).start();
                }
            }

            if (hasFocus) {
                holder.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            } else {
                holder.nameView.setEllipsize(TextUtils.TruncateAt.END);
            }

            // The external listener runs after the built-in effects and is read at event time, so
            // it can be set or replaced at any point.
            if (itemFocusChangeListener != null) {
                itemFocusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    };

    /**
     * Picks one of three outcomes from the clicked video's source package.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = recyclerView.getChildAdapterPosition(v);
            RecommendVideo video = videos.get(position);

            // When the source names one fixed package, isVodAllowed holds and a second fixed
            // package is installed, the launch goes through that second package; the log entry
            // still records the source's own package.
            if ("com.ktcp.video".equals(video.getSource().getPackageName()) && isVodAllowed() && PackageUtils.isPackageExisted(activity.getApplication(), "com.ktcp.tvvideo")) {
                METVLog.logAppLaunch(activity.getApplicationContext(), video.getSource().getPackageName(), "metv|" + logTag + "|" + video.getName());
                Utils.launchSource(v.getContext(), video.getSource(), "com.ktcp.tvvideo");
            } else if (PackageUtils.isPackageExisted(v.getContext(), video.getSource().getPackageName())) {
                METVLog.logAppLaunch(activity.getApplicationContext(), video.getSource().getPackageName(), "metv|" + logTag + "|" + video.getName());
                Utils.launchSource(v.getContext(), video.getSource(), null);
            } else {
                // Nothing to launch: a download dialog is shown for the video, tagged with the
                // same from-page string the launch log uses.
                ApkDownloadDialog downloadDialog = new ApkDownloadDialog(activity);
                downloadDialog.setVideo(video);
                downloadDialog.setFromPage("metv|" + logTag + "|" + video.getName());
                downloadDialog.show();
            }
            // Runs for all three outcomes, after the launch or dialog.
            onItemClick(position);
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
        // Posters get corner rounding with radius dimen x5 and corner flags true, true, false,
        // false; the options are built once and reused on every bind.
        RoundedCornersTransform cornersTransform = new RoundedCornersTransform(activity, activity.getResources().getDimension(R.dimen.x5));
        cornersTransform.setCorners(true, true, false, false);
        requestOptions = RequestOptions.bitmapTransform(cornersTransform).override(0, 0);;
    }

    public void setVideos(List<RecommendVideo> videos) {
        // Stores the list without notifying the RecyclerView, so the caller must trigger a
        // refresh.
        this.videos = videos;
    }

    private boolean isVodAllowed() {
        // True unless the property equals either of two fixed values; an absent property reads as
        // null and so allows it.
        String vodProperty = Utils.getSystemProperty("ro.code.vod", null);
        return !("1".equals(vodProperty)) && !("iqiyi".equals(vodProperty));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept so the shared listeners can resolve item views; cleared on detach, so those
        // listeners rely on the adapter being attached.
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public abstract void onItemClick(int position);

    private View.OnKeyListener itemKeyListener;

    /**
     * Applied only when an item view is created, so views made before this call keep the earlier
     * listener.
     */
    public void setItemKeyListener(View.OnKeyListener l) {
        itemKeyListener = l;
    }

    public VideoViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video, null);
        itemView.setOnFocusChangeListener(focusListener);
        itemView.setOnClickListener(clickListener);
        itemView.setOnKeyListener(itemKeyListener);
        return new VideoViewHolder(itemView);
    }

    public void bindViewHolder(VideoViewHolder holder, int position) {
        RecommendVideo video = videos.get(position);
        holder.nameView.setText(video.getName());
        holder.scoreView.setText(video.getScore());

        // Loads the poster with the shared rounded-corner options built in the constructor.
        Glide.with(holder.itemView.getContext()).load(video.getPicture()).apply(requestOptions).into(holder.posterView);

        // Type "precise" gets one tag image; every other type, null included, gets the other.
        if ("precise".equals(video.getType())) {
            holder.tagView.setBackgroundResource(R.mipmap.ic_cnzz);
        } else {
            holder.tagView.setBackgroundResource(R.mipmap.ic_cnxh);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return videos == null ? 0 : videos.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both framework callbacks delegate to the public typed methods, which subclasses can
        // override while the casts stay here.
        bindViewHolder((VideoViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }
}
