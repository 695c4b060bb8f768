/*
 * Lets one captured pair of values serve either of two interfaces. Each method casts a and b to
 * the types its static target expects, so an instance built with a Uri and a ValueCallback fails
 * with ClassCastException if emit is called, and vice versa.
 */
package com.capacitorjs.plugins.filesystem;

import android.net.Uri;
import android.webkit.ValueCallback;

import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.PluginCall;
import com.getcapacitor.m_2;
import com.getcapacitor.plugin.util.HttpRequestHandler;

/**
 * Shared callback holding two captured values: progress events go to FilesystemPlugin.e,
 * m_2 results go to BridgeWebChromeClient.n.
 */
public final class a_2 implements HttpRequestHandler.ProgressEmitter, m_2 {

  public final Object a;
  public final Object b;

  public a_2(Object primary, Object secondary) {
    this.a = primary;
    this.b = secondary;
  }

  @Override
  public void a(d.a_2 input) {
    // Casts a to Uri and b to ValueCallback<Uri[]>, then passes input through unchanged.
    BridgeWebChromeClient.n((Uri) a, (ValueCallback<Uri[]>) b, input);
  }

  @Override
  public void emit(Integer value, Integer length) {
    // Casts a to PluginCall and b to FilesystemPlugin, then forwards both progress numbers
    // unchanged.
    FilesystemPlugin.e((PluginCall) a, (FilesystemPlugin) b, value, length);
  }
}
