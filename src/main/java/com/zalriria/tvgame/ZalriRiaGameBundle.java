/*
 * Entry surface of the game panel. A caller configures where and how it is drawn and who hears its
 * status changes, opens it with showGameView, and queries isShowing. In ZalriRiaGameImp most
 * setters only store values that later shows read.
 */
package com.zalriria.tvgame;

import android.view.ViewGroup;

import com.zalriria.tvgame.listener.OnGameStatusListener;

public abstract interface ZalriRiaGameBundle
{
  public abstract boolean isShowing();

  public abstract void setAppKey(String paramString);

  public abstract void setAttachView(ViewGroup paramViewGroup);

  public abstract void setDeviceModel(String paramString);

  public abstract void setFloatLayerBackGround(int paramInt);

  public abstract void setHoriBottomMargin(int paramInt);

  public abstract void setOnGameStatusListener(OnGameStatusListener paramOnGameStatusListener);

  public abstract void setWindowsType(int paramInt);

  public abstract void showGameView(String paramString1, String paramString2);
}
