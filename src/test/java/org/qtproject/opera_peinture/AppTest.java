package org.qtproject.opera_peinture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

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

    /** Makes `pkg` answer `intent`; a launcher intent installs it as an app. */
    void install(Intent intent, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    void installApp(String pkg) {
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), pkg);
    }

    void assertView(String url, String pkg, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        assertEquals(pkg, intent.getPackage());
    }

    @Test
    public void starts() {
        assertNotNull(bridge);
    }

    @Test
    public void opensStorePage() {
        bridge.openPaintersApp("com.example.paint");
        assertEquals("market://details?id=com.example.paint", started().getDataString());
    }

    @Test
    public void playsVideoInYoutubeElseInABrowser() {
        bridge.playVideo("abc");
        assertView("https://www.youtube.com/watch?v=abc", "com.google.android.youtube", started());
        shadowOf(activity.getApplication()).checkActivities(true);
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=abc")), "org.example.browser");
        bridge.playVideo("abc");
        assertView("https://www.youtube.com/watch?v=abc", null, started());
    }

    @Test
    public void opensMapsWhenInstalledElseTheBrowser() {
        String url = "http://maps.google.com/maps?daddr=36.5,3.25 (1 rue Exemple)";
        bridge.OpenGoogleMap(36.5f, 3.25f, "1 rue Exemple");
        assertView(url, "com.android.chrome", started());
        installApp("com.google.android.apps.maps");
        bridge.OpenGoogleMap(36.5f, 3.25f, "1 rue Exemple");
        assertView(url, "com.google.android.apps.maps", started());
    }

    @Test
    public void callsOnlyWithPermission() {
        bridge.makeCall("0555000111");
        assertEquals("PERMISSION_NOT_GRANTED", ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        assertNull(started());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        bridge.makeCall("0555000111");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0555000111", call.getDataString());
    }

    @Test
    public void opensChromeElseAnyBrowser() {
        bridge.OpenBrowser("https://example.com/");
        assertView("https://example.com/", "com.android.chrome", started());
        shadowOf(activity.getApplication()).checkActivities(true);
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), "org.example.browser");
        bridge.OpenBrowser("https://example.com/");
        assertView("https://example.com/", null, started());
    }

    @Test
    public void opensEmailAndDialer() {
        bridge.OpenEmail("contact@example.com");
        assertEquals("mailto:contact@example.com", started().getDataString());
        bridge.copyToClipboard("0555000111");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0555000111", dial.getDataString());
    }

    @Test
    public void opensFacebookPageOfTheId() {
        bridge.OpenFacebook("operapeinture");
        assertView("fb://facewebmodal/f?href=https://www.facebook.com/operapeinture", null, started());
    }

    @Test
    public void opensSocialAppWhenInstalledElseTheBrowser() {
        installApp("com.twitter.android");
        bridge.OpenTwitter("opera");
        assertView("https://twitter.com/opera", "com.twitter.android", started());
        bridge.OpenInstagram("opera");
        assertView("http://instagram.com/opera", "com.android.chrome", started());
    }

    @Test
    public void opensGooglePlusAndYoutubeChannel() {
        bridge.OpenGooglePlus("opera");
        Intent plus = started();
        assertEquals("com.google.android.apps.plus.phone.UrlGatewayActivity", plus.getComponent().getClassName());
        assertEquals("opera", plus.getStringExtra("customAppUri"));
        bridge.OpenYoutube("UC123");
        assertView("https://www.youtube.com/channel/UC123", "com.google.android.youtube", started());
    }

    @Test
    public void sharesTheStoreLink() {
        bridge.Share("");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=org.qtproject.opera_peinture",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesImageOnlyWithPermission() {
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        bridge.ShareImage(dataUrl);
        assertEquals("PERMISSION_NOT_GRANTED", ShadowToast.getTextOfLatestToast());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge.ShareImage(dataUrl);
        File jpeg = new File(Environment.getExternalStorageDirectory(), "shared_images/tmp.jpeg");
        assertEquals(4, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setsOrientationAndReturnsThePreviousOne() {
        int portrait = Configuration.ORIENTATION_PORTRAIT;
        assertEquals(portrait, bridge.setOrientation_LANDSCAPE());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals(portrait, bridge.setOrientation_PORTRAIT());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setOrientation_FULL_USER();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }
}
