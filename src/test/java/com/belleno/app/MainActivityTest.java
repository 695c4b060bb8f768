package com.belleno.app;

import static org.junit.Assert.*;

import android.content.Intent;
import app.bridge.WebBridge;
import host.AppHost;
import host.ShadowRecordingWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startRegistersSpeechPluginAndWidgetBridge() {
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN));
        assertNotNull(activity.getBridge().getWebView());
        assertTrue(activity.getBridge().getPlugin("BelleNoSpeech").getInstance() instanceof BelleNoSpeechPlugin);
        ShadowRecordingWebView page = AppHost.page(activity);
        assertSame(activity, ((WebBridge) page.interfaces.get("BelleNoWidgetBridge")).activity);
    }
}
