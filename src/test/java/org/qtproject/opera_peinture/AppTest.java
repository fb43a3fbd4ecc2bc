package org.qtproject.opera_peinture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher does and reaches JSBridge the way the page does: as `Android`. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    MainActivity activity;
    JSBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        bridge = (JSBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensStorePage() {
        bridge.openPaintersApp("com.example.paint");
        assertEquals("market://details?id=com.example.paint", started().getDataString());
    }
}
