/*
 * Extends ZalriRiaGameBundle with operations on the panel itself. These cover dismissing it,
 * routing back presses and key events, reporting its background, bottom margin, window type and
 * current game id, and switching to the play, guess-like or login view.
 */
package com.zalriria.tvgame;

import android.view.KeyEvent;

import com.zalriria.tvgame.entity.ZTCItem;

public interface InnerTaoBaoGameAction
  extends ZalriRiaGameBundle
{
  public abstract void disappear();

  public abstract boolean dispatchBackPress();

  public abstract boolean dispatchKeyEvent(KeyEvent paramKeyEvent);

  public abstract int getBackGround();

  public abstract int getHoriBottomMargin();

  public abstract String getPlayGameId();

  public abstract int getWindowsType();

  public abstract void showGuessLikeView(ZTCItem paramZTCItem, boolean paramBoolean);

  public abstract void showPlayGameView();

  public abstract void showTaoLoginView(ZTCItem paramZTCItem, String paramString);
}
