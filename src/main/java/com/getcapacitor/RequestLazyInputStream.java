/*
 * Holds a WebView resource request together with the path handler given to the LazyInputStream
 * constructor.
 */
package com.getcapacitor;

import android.webkit.WebResourceRequest;

public final class RequestLazyInputStream extends LazyInputStream {

  public final WebResourceRequest request;

  public RequestLazyInputStream(WebResourceRequest request, WebViewLocalServer.PathHandler handler) {
    super(handler);
    this.request = request;
  }
}
