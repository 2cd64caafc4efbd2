package com.solvetra.thirdparty.tray;

public final class R {
  private R() {}
}
