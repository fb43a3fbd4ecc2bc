/*
 * Robolectric tests that start MainActivity, take the JSBridge its WebView exposes as `Android`,
 * and call it as the page's scripts would. Each test then checks the intents, toasts, files or
 * views that the call produces. Helpers fake installed packages, permission answers and activity
 * results. The PDF and painter tests build PDFActivity or PainterActivity from the intent the
 * bridge fired. started() takes intents in the order they were fired, so a test that skips one
 * reads the wrong intent next. Several expected values depend on the contents of the app's assets.
 */
package org.qtproject.opera_peinture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as its launcher does and calls JSBridge the way the page does: as `Android`. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Rebuilt for each test by start(), so no state carries over between tests.
     */
    MainActivity activity;
    JSBridge bridge;

    @Before
    public void start() {
        // setupActivity runs create, start and resume, which loads the page and registers the
        // bridge.
        activity = Robolectric.setupActivity(MainActivity.class);
        WebView web = (WebView) content(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        // Null here would mean no interface was registered under `Android`; the starts test checks
        // for that.
        bridge = (JSBridge) shadowOf(web).getJavascriptInterface("Android");
    }

    static Object content(Activity activity) {
        // Child 0 of android.R.id.content is the view passed to setContentView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    Intent started() {
        // Removes and returns the oldest started intent not yet read, or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Makes `pkg` answer `intent`; a launcher intent installs it as an app. */
    void install(Intent intent, String pkg) {
        // The ResolveInfo is returned by the shadow PackageManager for queries with an equal
        // intent; the activity name is made up.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    void installApp(String pkg) {
        // A launcher intent limited to the package, so a bridge that looks up an app's launcher
        // entry finds it.
        install(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), pkg);
    }

    void assertView(String url, String pkg, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Passing null for pkg asserts that the intent names no package.
        assertEquals(url, intent.getDataString());
        assertEquals(pkg, intent.getPackage());
    }

    @Test
    public void starts() {
        assertNotNull(bridge);
    }

    @Test
    public void opensStoreMailDialerAndChannels() {
        bridge.openPaintersApp("com.example.paint");
        assertEquals("market://details?id=com.example.paint", started().getDataString());
        bridge.OpenEmail("contact@example.com");
        assertEquals("mailto:contact@example.com", started().getDataString());
        // copyToClipboard is checked only for the dial intent it starts.
        bridge.copyToClipboard("0555000111");
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0555000111", dial.getDataString());
        bridge.OpenGooglePlus("opera");
        Intent plus = started();
        // The Google+ intent is checked by the target class and extra rather than by a URL.
        assertEquals("com.google.android.apps.plus.phone.UrlGatewayActivity", plus.getComponent().getClassName());
        assertEquals("opera", plus.getStringExtra("customAppUri"));
        bridge.OpenYoutube("UC123");
        assertView("https://www.youtube.com/channel/UC123", "com.google.android.youtube", started());
        bridge.OpenFacebook("operapeinture");
        assertView("fb://facewebmodal/f?href=https://www.facebook.com/operapeinture", null, started());
    }

    @Test
    public void opensYoutubeOrChromeElseAnyBrowser() {
        // With nothing installed, the URL is still sent to the Chrome package.
        bridge.OpenBrowser("https://example.com/");
        assertView("https://example.com/", "com.android.chrome", started());
        bridge.playVideo("abc");
        assertView("https://www.youtube.com/watch?v=abc", "com.google.android.youtube", started());
        // From here on, the shadow throws ActivityNotFoundException for intents that no installed
        // activity handles.
        shadowOf(activity.getApplication()).checkActivities(true);
        // Only a generic browser answers the YouTube URL, so the bridge falls back to an intent
        // with no package.
        install(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=abc")), "org.example.browser");
        bridge.playVideo("abc");
        assertView("https://www.youtube.com/watch?v=abc", null, started());
    }

    @Test
    public void opensAppsWhenInstalledElseTheBrowser() {
        // The address in parentheses goes into the URL unencoded.
        String url = "http://maps.google.com/maps?daddr=36.5,3.25 (1 rue Exemple)";
        bridge.OpenGoogleMap(36.5f, 3.25f, "1 rue Exemple");
        // Maps is not installed yet, so the URL goes to Chrome.
        assertView(url, "com.android.chrome", started());
        installApp("com.google.android.apps.maps");
        bridge.OpenGoogleMap(36.5f, 3.25f, "1 rue Exemple");
        assertView(url, "com.google.android.apps.maps", started());
        installApp("com.twitter.android");
        bridge.OpenTwitter("opera");
        assertView("https://twitter.com/opera", "com.twitter.android", started());
        bridge.OpenInstagram("opera");
        // Instagram is not installed, so its http URL goes to Chrome.
        assertView("http://instagram.com/opera", "com.android.chrome", started());
    }

    void answer(int requestCode, String permission, int result) {
        // The grant is recorded before the callback, so a permission check inside the bridge
        // already sees it. A denial leaves the permission ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(permission);
        // Calls the activity's callback directly, as the system would after the dialog.
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
    }

    @Test
    public void callsOnceThePermissionIsGranted() {
        bridge.makeCall("0555000111");
        // Robolectric records requestPermissions as a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started().getAction());
        // No call is started until the permission is answered.
        assertNull(started());
        // Request code 1 is the one the bridge's call path answers to.
        answer(1, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0555000111", call.getDataString());
    }

    @Test
    public void sharesTheStoreLink() {
        // With an empty argument, the shared text is the store link.
        bridge.Share("");
        // The started intent is a chooser; the send intent sits in its EXTRA_INTENT.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://play.google.com/store/apps/details?id=org.qtproject.opera_peinture",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesImageOnceThePermissionIsGranted() {
        // A 4x4 PNG wrapped in a data URL, as a canvas export would give it.
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        String dataUrl = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        bridge.ShareImage(dataUrl);
        // Request code 101 with a denial gives the PERMISSION_NOT_GRANTED toast and no file.
        answer(101, permission, PackageManager.PERMISSION_DENIED);
        assertEquals("PERMISSION_NOT_GRANTED", ShadowToast.getTextOfLatestToast());
        // After the denial, a second share asks again and this time gets the grant.
        bridge.ShareImage(dataUrl);
        answer(101, permission, PackageManager.PERMISSION_GRANTED);
        File jpeg = new File(Environment.getExternalStorageDirectory(), "shared_images/tmp.jpeg");
        // Width 4 shows that the JPEG holds the decoded image from the data URL.
        assertEquals(4, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(jpeg), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setsOrientationAndReturnsThePreviousOne() {
        // Robolectric starts in portrait, and the call returns that previous orientation as a
        // Configuration constant.
        assertEquals(Configuration.ORIENTATION_PORTRAIT, bridge.setOrientation_LANDSCAPE());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        bridge.setOrientation_PORTRAIT();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        bridge.setOrientation_FULL_USER();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    public void listsComeFromTheAssets() throws Exception {
        // The indexes and values match the test assets. A missing asset gives null rather than an
        // exception.
        assertEquals("#2E86C1", new JSONArray(bridge.paintsList()).getJSONObject(2).getString("HEXcolor"));
        assertEquals("fiche.pdf", new JSONArray(bridge.produitsList()).getJSONObject(1).getString("pdf"));
        assertEquals("photos/salon.png", new JSONArray(bridge.photosList()).getJSONObject(1).getString("image"));
        assertEquals("0555000222", new JSONArray(bridge.contactsList()).getJSONObject(1).getString("phone"));
        assertNull(bridge.loadJSONFromAsset("json/absent.json"));
    }

    PDFActivity openPDF(String name) {
        bridge.openPDF(name);
        // setup() runs create, start and resume on an activity built from the intent openPDF
        // started.
        return Robolectric.buildActivity(PDFActivity.class, started()).setup().get();
    }

    @Test
    public void showsEachPageOfTheSheet() {
        // The content view is the ScrollView, and its child 0 is the vertical list of page images.
        ViewGroup pages = (ViewGroup) ((ViewGroup) content(openPDF("fiche.pdf"))).getChildAt(0);
        assertEquals(2, pages.getChildCount());
        Bitmap second = ((BitmapDrawable) ((ImageView) pages.getChildAt(1)).getDrawable()).getBitmap();
        // 240 by 200 comes from ShadowPdfRenderer reading the second page's MediaBox in fiche.pdf.
        assertEquals(240, second.getWidth());
        assertEquals(200, second.getHeight());
    }

    @Test
    public void endsWithAToastOnAMissingSheet() {
        // A missing asset takes the IOException path, so the activity is finishing and shows the
        // name in a toast.
        assertTrue(openPDF("absente.pdf").isFinishing());
        assertEquals("PDF introuvable : absente.pdf", ShadowToast.getTextOfLatestToast());
    }

    /** HousePainter(mode), PainterActivity's request checked, then `result` handed back as the other app does. */
    PainterActivity painter(String mode, String action, int resultCode, Intent result) {
        bridge.HousePainter(mode);
        // PainterActivity is built from the intent HousePainter started; its onCreate immediately
        // asks for a photo.
        PainterActivity painter = Robolectric.buildActivity(PainterActivity.class, started()).setup().get();
        Intent request = shadowOf(painter).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        // Delivers the result to onActivityResult as the camera or gallery app would.
        shadowOf(painter).receiveResult(request, resultCode, result);
        // Runs tasks queued on the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return painter;
    }

    void touch(PainterActivity painter, float x, float y) {
        // A single ACTION_DOWN at view coordinates; that is the only action the painter reacts to.
        painter.photoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void paintsOnlyTheTouchedArea() throws Exception {
        int[] pixels = new int[100 * 50];
        // A 100x50 photo with a white left half and a blue right half.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % 100 < 50 ? Color.WHITE : Color.BLUE;
        Bitmap photo = Bitmap.createBitmap(pixels, 100, 50, Bitmap.Config.ARGB_8888);
        PainterActivity painter = painter("camera", MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_OK,
                new Intent().putExtra("data", photo));
        JSONArray paints = new JSONArray(bridge.paintsList());
        // One swatch per paint, in asset order, labelled with its reference.
        assertEquals(paints.length(), painter.palette.getChildCount());
        for (int i = 0; i < paints.length(); i++) {
            assertEquals(paints.getJSONObject(i).getString("reference"), ((Button) painter.palette.getChildAt(i)).getText());
        }
        float w = painter.photoView.getWidth(), h = painter.photoView.getHeight();
        // Any touch in the white half fills the whole connected white half, so pixel (10,25)
        // changes even if the touch lands elsewhere.
        touch(painter, w / 4, h / 2);
        // No paint is chosen yet, so the touch changes nothing.
        assertEquals(Color.WHITE, painter.photo.getPixel(10, 25));
        // The first swatch selects the first paint in the asset, #C0392B.
        painter.palette.getChildAt(0).performClick();
        touch(painter, w / 4, h / 2);
        assertEquals(Color.parseColor("#C0392B"), painter.photo.getPixel(10, 25));
        // White against blue differs by 255+255+0 = 510, far above the tolerance, so the blue half
        // is not painted.
        assertEquals(Color.BLUE, painter.photo.getPixel(75, 25));
    }

    @Test
    public void galleryPhotoIsDecodedAndACancelEnds() throws Exception {
        // A 30x20 PNG on disk, handed back as a file URI the way a gallery pick would be.
        File file = new File(activity.getCacheDir(), "house.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PainterActivity painter = painter("gallery", Intent.ACTION_GET_CONTENT, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        assertEquals(30, painter.photo.getWidth());
        // A cancelled camera result with no data makes the painter finish.
        assertTrue(painter("camera", MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null).isFinishing());
    }
}
