/*
 * Runnable that holds an owner, a Serializable and three Object values, and when run casts them to
 * the argument types of the target its kind selects.
 */
package com.getcapacitor;

import android.speech.SpeechRecognizer;

import com.belleno.app.BelleNoSpeechPlugin;

import java.io.Serializable;

/**
 * Kind 0 runs MessageHandler.b with four strings. Any other kind runs
 * BelleNoSpeechPlugin.finishProbe.
 */
public final class r_2 implements Runnable {

  public final int b;
  public final Object c;
  /**
   * Holds a String for kind 0 but a boolean[] for the probe, so it is typed Serializable, which
   * both implement.
   */
  public final Serializable d;
  public final Object e;
  public final Object f;
  public final Object g;

  public r_2(Object owner, Serializable flags, Object value1, Object value2, Object value3, int kind) {
    this.b = kind;
    this.c = owner;
    this.d = flags;
    this.e = value1;
    this.f = value2;
    this.g = value3;
  }

  @Override
  public final void run() {
    switch (this.b) {
      case 0:
        MessageHandler.b((MessageHandler) this.c, (String) this.d, (String) this.e, (String) this.f, (String) this.g);
        break;
      default:
        BelleNoSpeechPlugin.finishProbe(
          (BelleNoSpeechPlugin) this.c,
          (boolean[]) this.d,
          (SpeechRecognizer) this.e,
          (PluginCall) this.f,
          (JSObject) this.g
        );
    }
  }
}
