/*
 * Callback that forwards its ValueCallback and the received d.a_2 value to BridgeWebChromeClient.j
 * for kind 0, or to BridgeWebChromeClient.o for any other kind.
 */
package com.getcapacitor;

import android.webkit.ValueCallback;

public final class e_2 implements m_2 {

  public final int a;
  public final ValueCallback b;

  public e_2(ValueCallback callback, int kind) {
    this.a = kind;
    this.b = callback;
  }

  @Override
  public final void a(d.a_2 uri) {
    switch (this.a) {
      case 0:
        BridgeWebChromeClient.j(this.b, uri);
        break;
      default:
        BridgeWebChromeClient.o(this.b, uri);
    }
  }
}
