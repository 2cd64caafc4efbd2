package com.cydara.view.recommend;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds only the item view; binding is done by whoever uses this holder.
 */
public class VideoViewHolder extends RecyclerView.ViewHolder {

    public VideoViewHolder(View itemView) {
        super(itemView);
    }
}
