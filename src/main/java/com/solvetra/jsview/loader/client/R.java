package com.solvetra.jsview.loader.client;

public final class R {
  private R() {}
}
