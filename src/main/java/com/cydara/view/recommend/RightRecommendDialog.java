/*
 * Full-screen panel that lists recommended videos for a program in a two-column grid, with its own
 * remote-key handling at the grid's edges. The program comes from setProgram. Failing that, it is
 * the EPG's playing program for the channel set with setChannelId, used only when the recommend
 * config enables it for the current tab. A loading spinner appears only if results take longer
 * than 200 ms. showVideos ends loading, either with the grid or, for a null or empty list, with
 * the empty view.
 */
package com.cydara.view.recommend;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.cydara.controller.ChannelController;
import com.cydara.model.DataManager;
import com.cydara.model.EPGManager;
import com.cydara.model.METVLog;
import com.cydara.model.bean.AllEpg;
import com.cydara.model.bean.ChannelTab;
import com.cydara.model.bean.epg.Program;
import com.cydara.model.bean.recommend.RecommendVideo;
import com.cydara.model.recommend.LiveRecommendGetter;
import com.cydara.tv.MainActivity;
import com.cydara.tv.R;
import com.cydara.view.widget.SimpleItemDecoration;

import java.util.List;

public class RightRecommendDialog extends DialogFragment implements View.OnKeyListener {
  private RecyclerView videoList;
  private ProgressBar loadingView;
  private View emptyPromptView;
  private View emptyView;
  private Program program;

  /**
   * Set once a result is shown. The delayed loading runnable checks it, so the spinner never
   * appears after loading has ended.
   */
  private boolean loaded;

  private String channelId;

  public void setChannelId(String channelId) {
    this.channelId = channelId;
  }

  private String sourceTag;

  public void setSourceTag(String sourceTag) {
    this.sourceTag = sourceTag;
  }

  public void setProgram(Program program) {
    this.program = program;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_FRAME, R.style.FullDialogTheme);
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View contentView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_recommend_videos, null);
    emptyPromptView = contentView.findViewById(R.id.tx_prompt);
    emptyView = contentView.findViewById(R.id.recommend_empty);
    videoList = (RecyclerView) contentView.findViewById(R.id.video_list);
    loadingView = (ProgressBar) contentView.findViewById(R.id.load_view);
    //显示progress的时延
    loadingView.postDelayed(showLoadingRunnable, 200);
    if (program != null && !TextUtils.isEmpty(program.getId())) {
      loadRecommendVideos();
    } else {
      if (!TextUtils.isEmpty(channelId)) {

        final EPGManager epgManager = DataManager.getInstance(getContext()).getEpgManager();
        epgManager.loadEpg(channelId, new AllEpg.DownloadCallback() {
          @Override
          public void onResult(String channel) {
            MainActivity activity = (MainActivity) getActivity();
            // getActivity() is null once the fragment is detached, so a callback arriving after
            // the dialog closed does nothing.
            if (activity != null) {
              Program playing = epgManager.getPlayingProgram(channel);
              int channelPosition = ChannelController.getInstance(activity).getTabIndex();
              // The current tab's name and the playing program's id decide, through the recommend
              // config, whether EPG-based recommendations apply.
              String tabname = ((ChannelTab) DataManager.getInstance(activity).getChannelManager().getTabs().get(channelPosition)).getTabName();
              boolean useEpg = playing != null && !TextUtils.isEmpty(playing.getId()) && activity.getRecommendConfig().isRecommendEnabled(tabname, playing.getId());
              if (useEpg) {
                program = playing;
                loadRecommendVideos();
              } else {
                // Posted through a view so showVideos runs on the UI thread's queue.
                emptyPromptView.post(new Runnable() {
                  @Override
                  public void run() {
                    showVideos(null);
                  }
                });
              }
            }
          }
        });

      } else {
        showVideos(null);
      }
    }
    return contentView;
  }

  private void loadRecommendVideos() {
    emptyView.setVisibility(View.GONE);

    LiveRecommendGetter.getInstance().fetchRecommends(getContext(), program.getId(), new LiveRecommendGetter.RecommendDataCallback() {
      @Override
      public void onDataLoaded(String pid, List<RecommendVideo> videos) {
        //避免已经退出显示list
        if (program != null && !TextUtils.isEmpty(program.getId())) {
          showVideos(videos);
        }
      }
    });
  }

  private void showVideos(final List<RecommendVideo> videos) {
    // Exposure is logged even for a null or empty list. With sourceTag live and title News the
    // label is metv|live|News, and it is metv|live|null with no program.
    METVLog.logExposure(getContext(), "right", videos, "metv|" + sourceTag + "|"
            + (program == null ? "null" : program.getTitle()));
    if (videos == null || videos.size() == 0) {
      emptyPromptView.setVisibility(View.GONE);
      loaded = true;
      loadingView.removeCallbacks(showLoadingRunnable);
      loadingView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      return;
    }
    loaded = true;
    loadingView.removeCallbacks(showLoadingRunnable);
    loadingView.setVisibility(View.GONE);
    videoList.setLayoutManager(new GridLayoutManager(getContext(), 2));
    int videoVerticalPadding = getResources().getDimensionPixelSize(R.dimen.y10);
    int videoHorizontalPadding = getResources().getDimensionPixelSize(R.dimen.x16);
    videoList.addItemDecoration(new SimpleItemDecoration(videoHorizontalPadding, videoVerticalPadding, videoHorizontalPadding, videoVerticalPadding));
    VideoAdapter videoAdapter = new VideoAdapter(getActivity(), "right") {
      @Override
      public void onItemClick(int position) {
        METVLog.logClick(RightRecommendDialog.this.getContext(), "right", videos.get(position), position);
        RightRecommendDialog.this.dismissAllowingStateLoss();
      }
    };
    // Items send their key events to onKey below, which replaces the default focus moves at the
    // grid's edges.
    videoAdapter.setItemKeyListener(this);
    videoAdapter.setVideos(videos);
    videoList.setAdapter(videoAdapter);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    loaded = false;
    program = null;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      // In the two-column grid an even position is the left column and an odd one the right, and
      // position / 2 is the row.
      int position = videoList.getChildAdapterPosition(v);
      final int itemCount = videoList.getAdapter().getItemCount();
      if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
        // The last row holds one item when the count is odd and two when it is even. With 5 items
        // only position 4 is in it, with 6 items positions 4 and 5, and pressing down there shakes
        // the card instead of moving focus.
        int decrease = (itemCount % 2 != 0) ?
                1 : 2;
        if (position >= itemCount - decrease) {
          // A new shake starts only when none is running, so holding the key does not restart the
          // animation.
          if (v.getAnimation() == null || v.getAnimation().hasEnded()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_bottom);
            v.startAnimation(animation);
          }
          return true;
        }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
        // Right from the right column wraps to the first item of the next row, and the last item
        // shakes instead.
        if (position % 2 == 1) {
          if (position == itemCount - 1) {
            if (v.getAnimation() == null || v.getAnimation().hasEnded()) {
              Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake_right);
              v.startAnimation(animation);
            }
            return true;
          }
          View nextView = videoList.getLayoutManager().findViewByPosition(position + 1);
          // If the target is not laid out yet, the list scrolls toward it while focus stays put,
          // and the key is still consumed.
          if (nextView == null) {
            videoList.smoothScrollToPosition(position + 1);
          } else {
            nextView.requestFocus();
          }
          return true;
        }
      } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
        // Left from a left-column item other than the first wraps to the last item of the previous
        // row. Position 0 falls through to default handling.
        if (position % 2 == 0 && position != 0) {
          View previousView = videoList.getLayoutManager().findViewByPosition(position - 1);
          if (previousView == null) {
            videoList.smoothScrollToPosition(position - 1);
          } else {
            previousView.requestFocus();
          }
          return true;
        }
      }
    }
    // Unhandled keys return false, so the default focus search moves between items.
    return false;
  }

  private Runnable showLoadingRunnable = new Runnable() {
    @Override
    public void run() {
      if (!loaded) {
        loadingView.setVisibility(View.VISIBLE);
      }
    }
  };
}
