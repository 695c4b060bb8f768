/*
 * One wrapper serves several unrelated callbacks, each casting the shared target b to the type it
 * needs. These are a permission result for a PermissionRequest, IME-committed content for an x_2
 * editor, insets for SystemBars and a keep-on-screen check for SplashScreenPlugin. Each callback
 * works only when b holds its matching type, and any other type throws ClassCastException.
 */
package com.getcapacitor;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.webkit.PermissionRequest;

import androidx.biometric.e0_2;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.plugin.SystemBars;

import l.x_2;

import m1.i;

import n0.o0_2;
import n0.t1_2;

import org.apache.cordova.SplashScreenPlugin;

public final class l_2 implements n_2, n0.q_2, SplashScreen.KeepOnScreenCondition {

  public final Object b;

  public l_2(Object target) {
    this.b = target;
  }

  @Override
  public void a(Boolean result) {
    BridgeWebChromeClient.d(((PermissionRequest) this.b), result);
  }

  public boolean b(e0_2 inputContentInfoCompat, int flags, Bundle opts) {
    x_2 editText = (x_2) this.b;
    int SDK_INT = Build.VERSION.SDK_INT;
    // On API 25 and up with flag bit 1 set, the wrapped content's c() must succeed, or the content
    // is rejected. The content info then goes into a copy of opts, so the caller's Bundle is not
    // changed.
    if (SDK_INT >= 25 && (flags & 1) != 0) {
      try {
        ((p0.g_2) inputContentInfoCompat.c).c();
      } catch (Exception e) {
        Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
        return false;
      }
      Parcelable contentInfo = (Parcelable) ((p0.g_2) inputContentInfoCompat.c).a();
      opts = opts == null ? new Bundle() : new Bundle(opts);
      opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
    }
    p0.g_2 inputContentInfoCompatImpl = (p0.g_2) inputContentInfoCompat.c;
    ClipData clip = new ClipData(inputContentInfoCompatImpl.getDescription(), new ClipData.Item(inputContentInfoCompatImpl.b()));
    n0.c_2 builder;
    // API 31 and up use the i builder, while older versions fill an n0.d_2 directly. Both get the
    // clip and the value 2.
    if (SDK_INT >= 31) {
      builder = new i(clip, 2);
    } else {
      n0.d_2 legacyBuilder = new n0.d_2();
      builder = legacyBuilder;
      legacyBuilder.c = clip;
      legacyBuilder.d = 2;
    }
    builder.l(inputContentInfoCompatImpl.d());
    builder.setExtras(opts);
    // The content counts as handled when nothing of it is left over
    return o0_2.i(editText, builder.build()) == null;
  }

  @Override
  public t1_2 e(View view, t1_2 insets) {
    return SystemBars.c(((SystemBars) this.b), view, insets);
  }

  @Override
  public boolean shouldKeepOnScreen() {
    // The splash stays on screen while the plugin's field g is true.
    return ((SplashScreenPlugin) this.b).g;
  }
}
