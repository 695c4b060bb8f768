/*
 * Callback that hands a result to its BridgeWebChromeClient: kind 0 casts it to a Map for
 * BridgeWebChromeClient.a, and other kinds cast it to d.a_2 for BridgeWebChromeClient.p.
 */
package com.getcapacitor;

import java.util.Map;

public final class j_2 implements d.b_2 {

  public final int b;
  public final BridgeWebChromeClient c;

  public j_2(BridgeWebChromeClient client, int kind) {
    this.b = kind;
    this.c = client;
  }

  @Override
  public final void d(Object uri) {
    switch (this.b) {
      case 0:
        BridgeWebChromeClient.a(this.c, (Map) uri);
        break;
      default:
        BridgeWebChromeClient.p(this.c, (d.a_2) uri);
    }
  }
}
