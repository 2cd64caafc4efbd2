package com.cydara.model;

import android.os.Handler;

import java.util.ArrayList;

/**
 * Computes the programs off the caller's thread, then delivers them through handler, which may
 * pass null.
 */
class EPGManager$2 implements Runnable {

  EPGManager manager;
  Handler handler;
  EPGManager.ProgramCallBack callback;
  String channelName;

  @Override
  public void run() {
    final ArrayList programs = manager.getNearbyPrograms(channelName);
    handler.post(new Runnable() {
      @Override
      public void run() {
        callback.onProgramsLoaded(programs);
      }
    });
  }
}
