package com.getcapacitor;

import android.webkit.WebResourceRequest;

public final class v_2 extends u_2 {

  /**
   * Passed to the handler when the stream is first used.
   */
  public final WebResourceRequest d;

  public v_2(WebResourceRequest request, WebViewLocalServer.PathHandler handler) {
    super(handler);
    this.d = request;
  }
}
