/*
 * Drives a floating game panel that switches between three content views: play-game, guess-like
 * and login. Each view is created lazily and cached in viewList under a string key. The show
 * methods call switchToView, which posts the swap to a main-thread handler; the posted step hosts
 * gameViewGroup in the attach view or a GameDialog, swaps content through gameViewTransfer and
 * records in lastIndex the key to return to. dispatchBackPress follows lastIndex back through
 * viewList, and disappear tears everything down. While the play-game view is shown, a delayed
 * autoRunnable dismisses the panel unless center-key presses keep rescheduling it.
 */
package com.zalriria.tvgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalriria.tvgame.base.BaseContentView;
import com.zalriria.tvgame.base.GameViewGroup;
import com.zalriria.tvgame.base.GameViewTransfer;
import com.zalriria.tvgame.entity.ZTCItem;
import com.zalriria.tvgame.listener.OnGameStatusListener;
import com.zalriria.tvgame.utils.ImageLoaderManager;
import com.zalriria.tvgame.utils.TvGameLog;
import com.zalriria.tvgame.utils.TvGameUT;
import com.zalriria.tvgame.view.GameDialog;
import com.zalriria.tvgame.view.GuessLikeView;
import com.zalriria.tvgame.view.PlayGameView;
import com.zalriria.tvgame.view.TaoLoginView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class ZalriRiaGameImp
  implements InnerTaoBaoGameAction
{
  private static final String TAG = "ZalriRiaGameImp";
  /**
   * Both keys and values are weak, so neither the map nor the entry keeps a context or its
   * instance alive.
   */
  private static final WeakHashMap<Context, WeakReference<ZalriRiaGameImp>> impMap = new WeakHashMap();
  private String appKey;
  /**
   * Posted with a delay by initPlayGameView and dispatchKeyEvent, and cancelled by switchToView
   * and disappear.
   */
  private Runnable autoRunnable = new Runnable()
  {
    public void run()
    {
      ZalriRiaGameImp.this.disappear();
    }
  };
  private int background = R.drawable.tvgame_float_bg;
  private BaseContentView currentBaseContentView;
  private Context context;
  /**
   * Both delays are in milliseconds for Handler.postDelayed. firstDelayTime applies when the
   * play-game view opens; secondDelayTime applies after each center-key press.
   */
  private int firstDelayTime = 30000;
  private GameDialog gameDialog;
  private GameViewTransfer gameViewTransfer = new GameViewTransfer()
  {
    private SparseArray<Parcelable> sparseArray = new SparseArray();

    public GameViewTransfer add(int paramInt, BaseContentView paramBaseContentView)
    {
      // The content group is passed as the container, with no saved state, and a null view is
      // rejected.
      View localView = paramBaseContentView.onCreateView(LayoutInflater.from(ZalriRiaGameImp.this.context), ZalriRiaGameImp.this.gameViewGroup.getContentGroup(), null);
      if (localView == null)
        throw new RuntimeException(" view.onCreate return null");
      // The id comes from the class's simple name, so a given content class always gets the same
      // view id, which is the key saveHierarchyState stores state under.
      localView.setId(paramBaseContentView.getClass().getSimpleName().hashCode());
      localView.setTag(paramBaseContentView);
      ZalriRiaGameImp.this.gameViewGroup.getContentGroup().requestFocus();
      // -1 is MATCH_PARENT for both sides. onViewCreated runs only after the view is attached.
      ZalriRiaGameImp.this.gameViewGroup.getContentGroup().addView(localView, -1, -1);
      paramBaseContentView.onViewCreated(localView, null);
      return this;
    }

    public int commit()
    {
      // Does nothing; add and remove take effect immediately.
      return 0;
    }

    public GameViewTransfer remove(BaseContentView paramBaseContentView)
    {
      FrameLayout localFrameLayout = ZalriRiaGameImp.this.gameViewGroup.getContentGroup();
      // Children are taken out of the content group without checking which content view they
      // belong to. Their hierarchy state goes into sparseArray, and afterwards only the given view
      // gets onDestroyView.
      for (int i = 0; i < localFrameLayout.getChildCount(); i++)
      {
        View localView = localFrameLayout.getChildAt(i);
        localView.saveHierarchyState(this.sparseArray);
        localFrameLayout.removeView(localView);
      }
      paramBaseContentView.onDestroyView();
      return this;
    }
  };
  private GameViewGroup gameViewGroup;
  /**
   * Bound to the main looper, so posted switches and the auto-dismiss run on the UI thread
   * whichever thread calls the show methods.
   */
  private Handler handler = new Handler(Looper.getMainLooper());
  private int horiMargin = 0;
  private String model;
  private OnGameStatusListener onGameStatusListener;
  public String gameId;
  private ViewGroup rootView;
  private int secondDelayTime = 35000;
  private int windowsType = 2005;
  /**
   * Keys here match each cached view's currentIndex, which lets a lastIndex value be looked up
   * again in dispatchBackPress.
   */
  private HashMap<String, BaseContentView> viewList = new HashMap();

  private ZalriRiaGameImp(Context paramContext)
  {
    this.context = paramContext;
  }

  // One instance per context; entries whose instance was collected are dropped.
  public static ZalriRiaGameImp getDefault(Context paramContext)
  {
    if (paramContext == null)
      throw new RuntimeException("ZalriRiaBundle getDefault context == null");
    WeakReference localWeakReference1 = new WeakReference(paramContext);
    Iterator localIterator = impMap.entrySet().iterator();
    while (localIterator.hasNext())
    {
      Map.Entry localEntry = (Map.Entry)localIterator.next();
      // Matches by identity rather than equals, so two equal but distinct contexts get separate
      // instances.
      if (localEntry.getKey() == paramContext)
      {
        ZalriRiaGameImp localZalriRiaGameImp = (ZalriRiaGameImp)((WeakReference)localEntry.getValue()).get();
        if (localZalriRiaGameImp != null)
          return localZalriRiaGameImp;
        // The instance for this context was collected, so its stale entry is dropped and a fresh
        // instance is created below.
        localIterator.remove();
      }
    }
    ZalriRiaGameImp localZalriRiaGameImp = new ZalriRiaGameImp((Context)localWeakReference1.get());
    impMap.put(paramContext, new WeakReference(localZalriRiaGameImp));
    return localZalriRiaGameImp;
  }

  private void prepareRootView()
  {
    if (this.gameViewGroup == null)
      this.gameViewGroup = GameViewGroup.newInstance(this.context, this);
    // The parent check stops a second addView on later shows, which would throw
    // IllegalStateException because the group already has a parent.
    if ((this.rootView != null) && (this.gameViewGroup.getParent() == null))
      this.rootView.addView(this.gameViewGroup, new ViewGroup.LayoutParams(-1, -1));
    // The dialog is used only when no attach view was set, and it is built once and reused.
    if ((this.rootView == null) && (this.gameDialog == null))
    {
      this.gameDialog = new GameDialog(this.context, this);
      this.gameDialog.setContentView(this.gameViewGroup);
    }
    this.gameViewGroup.setFocusable(true);
    this.gameViewGroup.setFocusableInTouchMode(true);
    if ((this.gameDialog != null) && (!this.gameDialog.isShowing()))
      this.gameDialog.show();
  }

  private void switchToView(final BaseContentView paramBaseContentView, final boolean paramBoolean)
  {
    // Cancelled synchronously before the post, so callers that schedule the auto-dismiss after
    // calling this keep their schedule.
    if ((this.handler != null) && (this.autoRunnable != null))
      this.handler.removeCallbacks(this.autoRunnable);
    this.handler.post(new Runnable()
    {
      public void run()
      {
        TvGameLog.e("ZalriRiaGameImp", "switchToView : " + paramBaseContentView);
        if (paramBaseContentView == null)
          throw new RuntimeException("switchToView baseContentView is null");
        // Asking for the view already shown changes nothing, not even lastIndex.
        if (paramBaseContentView == ZalriRiaGameImp.this.currentBaseContentView)
        {
          TvGameLog.d("ZalriRiaGameImp", "switchToView view is you want");
          return;
        }
        ZalriRiaGameImp.this.prepareRootView();
        // With nothing shown yet, this is the panel's first appearance, so the listener's show()
        // fires instead of a removal.
        if (ZalriRiaGameImp.this.currentBaseContentView != null)
          ZalriRiaGameImp.this.gameViewTransfer.remove(ZalriRiaGameImp.this.currentBaseContentView);
        else if (ZalriRiaGameImp.this.onGameStatusListener != null)
          ZalriRiaGameImp.this.onGameStatusListener.show();
        // str1 becomes the new view's back target. Forward switches use the outgoing view's key,
        // or "viewNull" if none was shown; back switches keep the target's own lastIndex. From
        // playGame, opening login sets login.lastIndex to "playGame". Back then returns to
        // playGame with its earlier lastIndex, and a "viewNull" target finds nothing in viewList,
        // so disappear runs.
        String str1 = "viewNull";
        if (!paramBoolean)
        {
          if (ZalriRiaGameImp.this.currentBaseContentView != null)
            str1 = ZalriRiaGameImp.this.currentBaseContentView.currentIndex;
        }
        else
          str1 = paramBaseContentView.lastIndex;
        if (ZalriRiaGameImp.this.currentBaseContentView != null)
          paramBaseContentView.lastIndex = ZalriRiaGameImp.this.currentBaseContentView.currentIndex;
        ZalriRiaGameImp.this.currentBaseContentView = paramBaseContentView;
        ZalriRiaGameImp.this.currentBaseContentView.lastIndex = str1;
        ZalriRiaGameImp.this.currentBaseContentView.currentIndex = paramBaseContentView.currentIndex;
        ZalriRiaGameImp.this.gameViewTransfer.add(0, paramBaseContentView);
        ZalriRiaGameImp.this.gameViewTransfer.commit();
      }
    });
  }

  public void disappear()
  {
    if (this.currentBaseContentView != null)
    {
      // Clearing currentBaseContentView makes isShowing false and lets the next switch fire show()
      // again.
      this.gameViewTransfer.remove(this.currentBaseContentView);
      this.gameViewTransfer.commit();
      this.currentBaseContentView = null;
    }
    // Drops both pending posted switches and the auto-dismiss.
    if (this.handler != null)
      this.handler.removeCallbacksAndMessages(null);
    if (this.onGameStatusListener != null)
      this.onGameStatusListener.onDismiss();
    // The group stays attached to any attach view; prepareRootView restores focusability on the
    // next show.
    if (this.gameViewGroup != null)
    {
      this.gameViewGroup.clearFocus();
      this.gameViewGroup.setFocusable(false);
      this.gameViewGroup.setFocusableInTouchMode(false);
      this.gameViewGroup.clearAnimation();
    }
    if ((this.gameDialog != null) && (this.gameDialog.isShowing()))
      this.gameDialog.dismiss();
    // Every cached view is destroyed and the cache emptied, so the next show creates fresh views.
    if (this.viewList != null)
    {
      Iterator localIterator = this.viewList.keySet().iterator();
      while (localIterator.hasNext())
        ((BaseContentView)this.viewList.get((String)localIterator.next())).onDestroy();
      this.viewList.clear();
    }
    ImageLoaderManager.getImageLoaderManager(this.context).clearMemoryCache();
  }

  public boolean dispatchBackPress()
  {
    // Returns false only when nothing is shown; every other path consumes the press.
    if (this.currentBaseContentView == null)
    {
      disappear();
      return false;
    }
    String str = this.currentBaseContentView.lastIndex;
    // An empty lastIndex, or a key missing from viewList (for example "viewNull"), closes the
    // panel instead of navigating.
    if ((!TextUtils.isEmpty(str)) && (this.viewList != null))
    {
      BaseContentView localBaseContentView = (BaseContentView)this.viewList.get(str);
      if (localBaseContentView != null)
      {
        if (this.gameViewGroup != null)
          this.gameViewGroup.setBackGround(null);
        // true marks a back switch, so the target keeps its own lastIndex and a further back press
        // keeps walking the chain.
        switchToView(localBaseContentView, true);
      }
      else
      {
        disappear();
      }
    }
    else
    {
      disappear();
    }
    return true;
  }

  public boolean dispatchKeyEvent(KeyEvent paramKeyEvent)
  {
    // Action 0 is ACTION_DOWN and key code 23 is KEYCODE_DPAD_CENTER. Each such press while the
    // play-game view is shown restarts the auto-dismiss with the longer delay.
    if ((paramKeyEvent.getAction() == 0) && (paramKeyEvent.getKeyCode() == 23) && ((this.currentBaseContentView instanceof PlayGameView)))
    {
      TvGameLog.e("ZalriRiaGameImp", "移除消息");
      this.handler.removeCallbacks(this.autoRunnable);
      TvGameLog.e("ZalriRiaGameImp", "发送消息");
      this.handler.postDelayed(this.autoRunnable, this.secondDelayTime);
    }
    // Always returns false, so the event continues to normal dispatch.
    return false;
  }

  /**
   * Returns null until the first switch has run prepareRootView.
   */
  public View getContentView()
  {
    return this.gameViewGroup;
  }

  private BaseContentView getGuessLikeView()
  {
    BaseContentView localBaseContentView = (BaseContentView)this.viewList.get("guessLike");
    if (localBaseContentView == null)
    {
      localBaseContentView = GuessLikeView.getInstance(this.context, this);
      this.viewList.put("guessLike", localBaseContentView);
      // currentIndex is set to the cache key so it can serve as another view's lastIndex.
      localBaseContentView.currentIndex = "guessLike";
    }
    return localBaseContentView;
  }

  public int getBackGround()
  {
    return this.background;
  }

  public int getHoriBottomMargin()
  {
    return this.horiMargin;
  }

  private BaseContentView getLoginView()
  {
    BaseContentView localBaseContentView = (BaseContentView)this.viewList.get("taoLogin");
    if (localBaseContentView == null)
    {
      localBaseContentView = TaoLoginView.getInstance(this.context, this);
      localBaseContentView.currentIndex = "taoLogin";
      this.viewList.put("taoLogin", localBaseContentView);
    }
    return localBaseContentView;
  }

  public String getPlayGameId()
  {
    return this.gameId;
  }

  private BaseContentView getPlayGameView()
  {
    BaseContentView localBaseContentView = (BaseContentView)this.viewList.get("playGame");
    if (localBaseContentView == null)
    {
      localBaseContentView = PlayGameView.newInstance(this.context, this);
      localBaseContentView.currentIndex = "playGame";
      this.viewList.put("playGame", localBaseContentView);
    }
    return localBaseContentView;
  }

  public int getWindowsType()
  {
    return this.windowsType;
  }

  private void initPlayGameView(boolean paramBoolean)
  {
    TvGameLog.e("ZalriRiaGameImp", "showPlayGameView");
    // When the play-game view is already shown, this returns early, so the auto-dismiss timer is
    // not restarted either.
    if ((this.currentBaseContentView != null) && ((this.currentBaseContentView instanceof PlayGameView)))
      return;
    if (this.gameViewGroup != null)
      this.gameViewGroup.setBackGround(null);
    // Scheduling must follow this call, because switchToView cancels autoRunnable synchronously
    // and would drop a schedule made before it.
    switchToView(getPlayGameView(), paramBoolean);
    if (this.handler != null)
    {
      this.handler.removeCallbacks(this.autoRunnable);
      this.handler.postDelayed(this.autoRunnable, this.firstDelayTime);
    }
  }

  public boolean isShowing()
  {
    // Stays false between a show call and the moment the posted switch runs.
    return this.currentBaseContentView != null;
  }

  public void setAppKey(String paramString)
  {
    this.appKey = paramString;
  }

  public void setAttachView(ViewGroup paramViewGroup)
  {
    // Takes effect only while gameViewGroup has no parent, since prepareRootView adds the group
    // only then.
    this.rootView = paramViewGroup;
  }

  public void setDeviceModel(String paramString)
  {
    this.model = paramString;
    // The model is also forwarded to TvGameUT.
    TvGameUT.setModel(paramString);
  }

  public void setFloatLayerBackGround(int paramInt)
  {
    this.background = paramInt;
  }

  public void setHoriBottomMargin(int paramInt)
  {
    this.horiMargin = paramInt;
  }

  public void setOnGameStatusListener(OnGameStatusListener paramOnGameStatusListener)
  {
    this.onGameStatusListener = paramOnGameStatusListener;
  }

  public void setWindowsType(int paramInt)
  {
    this.windowsType = paramInt;
  }

  public void showGameView(String paramString1, String paramString2)
  {
    // getPlayGameId returns the id stored here. The second argument is only reported as a page
    // update before the play-game view opens as a forward switch.
    this.gameId = paramString1;
    TvGameUT.utUpdatePage(this.context, paramString2, null, null);
    initPlayGameView(false);
  }

  public void showGuessLikeView(ZTCItem paramZTCItem, boolean paramBoolean)
  {
    // The item is delivered under "ztcItem" in a bundle that replaces the view's previous one on
    // each call.
    if ((this.currentBaseContentView != null) && ((this.currentBaseContentView instanceof GuessLikeView)))
      return;
    BaseContentView localBaseContentView = getGuessLikeView();
    Bundle localBundle = new Bundle();
    localBundle.putSerializable("ztcItem", paramZTCItem);
    localBaseContentView.setBundle(localBundle);
    if (this.gameViewGroup != null)
      this.gameViewGroup.setBackGround(null);
    switchToView(localBaseContentView, paramBoolean);
  }

  public void showPlayGameView()
  {
    initPlayGameView(true);
  }

  public void showTaoLoginView(ZTCItem paramZTCItem, String paramString)
  {
    if ((this.currentBaseContentView != null) && ((this.currentBaseContentView instanceof TaoLoginView)))
      return;
    Bitmap localBitmap = null;
    // The outgoing view's cached drawing becomes the panel background, so login appears over a
    // snapshot. The other show methods reset the background to null.
    if (this.currentBaseContentView != null)
      localBitmap = this.currentBaseContentView.getCacheDrawing();
    if (this.gameViewGroup != null)
      this.gameViewGroup.setBackGround(localBitmap);
    BaseContentView localBaseContentView = getLoginView();
    Bundle localBundle = new Bundle();
    localBundle.putString("type", paramString);
    // "ztcItem" is present only when an item was supplied; "type" is always set.
    if (paramZTCItem != null)
      localBundle.putSerializable("ztcItem", paramZTCItem);
    localBaseContentView.setBundle(localBundle);
    // getLoginView returns the cached instance, so this is the view that just received the bundle.
    switchToView(getLoginView(), false);
  }
}
