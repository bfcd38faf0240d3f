package com.torlavik.king.tycoon.transport.simulator.androidlib;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static final int ic_train_default = 0x7f0801f3;

    public static final int ic_train_simple = 0x7f0801f4;

    private drawable() {
    }
  }
}
