/*
 * Runnable that defers one of two static calls, picked by the kind each constructor fixes. Kind 0
 * sends a Bridge, PluginHandle, method name and call to Bridge.a, and kind 1 sends a SystemBars,
 * name, value and call to SystemBars.e.
 */
package com.getcapacitor;

import com.getcapacitor.plugin.SystemBars;

public final class a_2 implements Runnable {

  public final int b;
  public final Object e;
  public final Object f;
  public final String c;
  public final PluginCall d;

  public a_2(Bridge bridge, PluginHandle desiredPluginHandle, String methodName, PluginCall call) {
    this.b = 0;
    this.e = bridge;
    this.f = desiredPluginHandle;
    this.c = methodName;
    this.d = call;
  }

  public a_2(SystemBars systemBars, String name, String value, PluginCall call) {
    this.b = 1;
    this.e = systemBars;
    this.c = name;
    this.f = value;
    this.d = call;
  }

  @Override
  public final void run() {
    switch (this.b) {
      case 0:
        Bridge.a((Bridge) this.e, (PluginHandle) this.f, this.c, this.d);
        break;
      default:
        SystemBars.e((SystemBars) this.e, this.c, (String) this.f, this.d);
    }
  }
}
