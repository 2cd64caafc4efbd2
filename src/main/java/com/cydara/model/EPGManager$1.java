package com.cydara.model;

/**
 * Runs loadEpg on whatever thread executes it.
 */
class EPGManager$1 implements Runnable {
  EPGManager manager;

  @Override
  public void run() {
    manager.loadEpg();
  }
}
