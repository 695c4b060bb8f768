/*
 * Callback that passes a result, its plugin and its reflected Method to a static Plugin method:
 * kind 0 casts the result to d.a_2 for Plugin.a, and other kinds cast it to a Map for Plugin.b.
 */
package com.getcapacitor;

import java.lang.reflect.Method;
import java.util.Map;

public final class s_2 implements d.b_2 {

  public final int b;
  public final Plugin c;
  public final Method d;

  public s_2(Plugin plugin, Method method, int kind) {
    this.b = kind;
    this.c = plugin;
    this.d = method;
  }

  @Override
  public final void d(Object map) {
    switch (this.b) {
      case 0:
        Plugin.a(this.c, this.d, (d.a_2) map);
        break;
      default:
        Plugin.b(this.c, this.d, (Map) map);
    }
  }
}
