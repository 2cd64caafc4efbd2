/*
 * Exit dialog that shows recommended videos in a four-column grid above exit and cancel buttons.
 * setVideos must be called before the fragment is created, since onCreate logs exposure of the
 * list and onCreateView hands it to the adapter. When a card gains focus, a prompt is shown and a
 * guideline moves to that card's centre. Clicking a card logs the click and closes the dialog, and
 * exit finishes the activity.
 */
package com.cydara.view.recommend;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.model.METVLog;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.tv.R;
import com.cydara.view.widget.SimpleItemDecoration;

import java.util.List;

public class ExitDialog extends DialogFragment implements View.OnClickListener {
  private List<RecommendVideo> videos;

  private RecyclerView videoList;
  private TextView promptText;
  private Guideline guideline;

  public void setVideos(List<RecommendVideo> videos) {
    this.videos = videos;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, R.style.ExitDialogTheme);
    METVLog.logExposure(getContext(), "quit", videos, null);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View contentView = inflater.inflate(R.layout.fragment_exit_recommend, null);
    contentView.findViewById(R.id.btn_exit).setOnClickListener(this);
    contentView.findViewById(R.id.btn_cancel).setOnClickListener(this);
    videoList = (RecyclerView) contentView.findViewById(R.id.videos_contain);
    videoList.setLayoutManager(new GridLayoutManager(getContext(), 4));
    VideoAdapter videoAdapter = new VideoAdapter(getActivity(), "quit") {
      @Override
      public void onItemClick(int position) {
        // Reads the list given through setVideos, the same one the adapter shows, so position maps
        // straight onto it.
        METVLog.logClick(ExitDialog.this.getContext(), "quit", videos.get(position), position);
        ExitDialog.this.dismissAllowingStateLoss();
      }
    };
    videoAdapter.setVideos(videos);
    videoAdapter.setItemFocusChangeListener(focusListener);
    videoList.setAdapter(videoAdapter);
    int videoVerticalPadding = getResources().getDimensionPixelSize(R.dimen.y16);
    int videoHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.x16);
    videoList.addItemDecoration(new SimpleItemDecoration(videoHorizontalPadding, videoVerticalPadding, videoHorizontalPadding, videoVerticalPadding));

    guideline = (Guideline) contentView.findViewById(R.id.guid_line);
    promptText = (TextView) contentView.findViewById(R.id.text_prompt);
    SpannableString spannableString = new SpannableString("按 【OK键】 开始播放");
    // Indices 2 to 7 cover the bracketed key name 【OK键】 (start inclusive, end exclusive), coloured
    // with the opaque ARGB value 0xffffA200.
    spannableString.setSpan(new ForegroundColorSpan(0xffffA200), 2, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    promptText.setText(spannableString);

    contentView.findViewById(R.id.btn_exit).requestFocus();
    return contentView;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_exit:
        getActivity().finish();
        break;
      case R.id.btn_cancel:
        dismissAllowingStateLoss();
        break;
    }
  }

  private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
      if (hasFocus) {
        // The listener is set on item views, so v is a direct child of the list and
        // getChildViewHolder resolves its holder.
        VideoViewHolder holder = (VideoViewHolder) videoList.getChildViewHolder(v);
        promptText.setVisibility(View.VISIBLE);
        // Computes the centre x of the focused card in dialog coordinates: its x in the list, plus
        // half its width (integer division), plus the list's x. A card at 300 that is 200 wide, in
        // a list at 40, gives 440.
        float viewPositionX = holder.itemView.getX() + holder.itemView.getWidth() / 2 + videoList.getX();
        guideline.setGuidelineBegin((int) viewPositionX);
      } else {
        promptText.setVisibility(View.GONE);
      }
    }
  };
}
