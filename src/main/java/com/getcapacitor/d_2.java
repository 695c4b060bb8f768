/*
 * ServiceWorkerClient that picks a loader by kind: kind 0 asks the Bridge's local server, and any
 * other kind passes the request URL to b.C of a u4.e_2 owner.
 */
package com.getcapacitor;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

public final class d_2 extends ServiceWorkerClient {

  public final int a;
  public final Object b;

  public d_2(int kind, Object owner) {
    super();
    this.a = kind;
    this.b = owner;
  }

  @Override
  public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
    return this.a != 0
      ? ((u4.e_2) this.b).b.C(request.getUrl())
      : ((Bridge) this.b).getLocalServer().shouldInterceptRequest(request);
  }
}
