/*
 * Captures seven arguments at construction and replays them, unchanged and in the same order, when
 * a() is invoked, returning whatever LegacyFilesystemImplementation.a returns. Nothing runs at
 * construction, and each call to a() repeats the static call with the same captured references.
 */
package com.capacitorjs.plugins.filesystem;

import android.os.Handler;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.plugin.util.HttpRequestHandler;

/**
 * Deferred call to LegacyFilesystemImplementation.a with the captured download arguments.
 */
public final class b_2 implements d4.a_2 {

  public final LegacyFilesystemImplementation b;
  public final String c;
  public final PluginCall d;
  public final Bridge e;
  public final HttpRequestHandler.ProgressEmitter f;
  public final Handler g;
  public final LegacyFilesystemImplementation.FilesystemDownloadCallback h;

  /**
   * Only stores references; no argument is checked here, so a null is simply passed on when a()
   * runs.
   */
  public b_2(
    LegacyFilesystemImplementation implementation,
    String url,
    PluginCall call,
    Bridge bridge,
    HttpRequestHandler.ProgressEmitter progressEmitter,
    Handler handler,
    LegacyFilesystemImplementation.FilesystemDownloadCallback callback
  ) {
    this.b = implementation;
    this.c = url;
    this.d = call;
    this.e = bridge;
    this.f = progressEmitter;
    this.g = handler;
    this.h = callback;
  }

  /**
   * Any exception thrown by the static call propagates to whoever invokes a().
   */
  @Override
  public Object a() {
    return LegacyFilesystemImplementation.a(b, c, d, e, f, g, h);
  }
}
