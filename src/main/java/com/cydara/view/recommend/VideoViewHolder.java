/*
 * Holds the name text, score text, poster image and tag view of one video list item, looked up
 * once when the holder is created so binding code can reuse them.
 */
package com.cydara.view.recommend;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class VideoViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;
    public TextView scoreView;
    public ImageView posterView;
    public View tagView;

    public VideoViewHolder(View itemView) {
        super(itemView);
        nameView = (TextView) itemView.findViewById(com.cydara.tv.R.id.tv_video_name);
        scoreView = (TextView) itemView.findViewById(com.cydara.tv.R.id.tv_video_score);
        posterView = (ImageView) itemView.findViewById(com.cydara.tv.R.id.iv_video_poster);
        tagView = itemView.findViewById(com.cydara.tv.R.id.iv_video_tag);
    }
}
