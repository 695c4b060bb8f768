/*
 * Runnable that calls one static Bridge method on its bridge: kind 0 calls Bridge.b, kind 1 calls
 * Bridge.d, and any other kind calls Bridge.c.
 */
package com.getcapacitor;

public final class c_2 implements Runnable {

  public final int b;
  public final Bridge c;

  public c_2(Bridge bridge, int kind) {
    this.b = kind;
    this.c = bridge;
  }

  @Override
  public final void run() {
    switch (this.b) {
      case 0:
        Bridge.b(this.c);
        break;
      case 1:
        Bridge.d(this.c);
        break;
      default:
        Bridge.c(this.c);
    }
  }
}
