/*
 * Turns calls from JavaScript in a WebView into Android actions run through one Activity: opening
 * store pages, videos, maps, a browser, email, social profiles and the dialer, starting this app's
 * other activities, sharing text or an image, reading JSON assets and changing screen orientation.
 * Only methods marked @JavascriptInterface can be called from page script. Several openers try a
 * specific app package first and fall back to OpenBrowser when that app is missing or its start
 * throws. makeCall and ShareImage store their argument in a static pending field and request a
 * runtime permission. The host activity then hands the answer to onRequestPermissionsResult, which
 * calls the same method again.
 */
package org.qtproject.opera_peinture;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

public class JSBridge {
    /**
     * These codes tag the two permission requests; onRequestPermissionsResult tests only for
     * REQUEST_CALL and treats any other granted code as the storage request.
     */
    private static final int REQUEST_CALL = 1;
    private static final int REQUEST_STORAGE = 101;
    /**
     * Every intent, permission request, asset read and orientation change goes through this
     * activity, which is set once in the constructor.
     */
    private Activity main_activity;
    // static: the permission answer may reach a recreated MainActivity
    private static String pending_number, pending_image;
    /**
     * The WebView argument is not kept; only the activity is stored.
     */
    public JSBridge(Activity act, WebView web) {
        main_activity = act;
    }

    @JavascriptInterface
    public void openPaintersApp(String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // No fallback here: if no installed app handles market: URIs, startActivity throws
        // ActivityNotFoundException back to the caller.
        intent.setData(Uri.parse("market://details?id=" + appId));
        main_activity.startActivity(intent);
    }

    @JavascriptInterface
    public void playVideo(String id) {
        // The URL is built before the try so that the catch opens the same address in a browser.
        String url = "https://www.youtube.com/watch?v=" + id;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Pinning the package makes startActivity throw when that app is absent, and that
            // throw is what sends control to the catch.
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main_activity.startActivity(intent);
        } catch (Exception e) {
            // YouTube app is probably not installed
            // Open URL in browser.
            OpenBrowser(url);
        }

    }

    @JavascriptInterface
    public void OpenGoogleMap(float lati, float longi,String adr) {
        // For example, lati 36.7, longi 3.05 and adr "Shop" give "...daddr=36.7,3.05 (Shop)"; the
        // floats use Java's default float-to-text form.
        String url = "http://maps.google.com/maps?daddr="+lati+","+longi+" ("+adr+")";
        PackageManager manager = main_activity.getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed, so the branch
        // picks app or browser without catching anything. The launch intent's action is then
        // replaced with VIEW so it opens the URL rather than the app's start screen.
        Intent maps = manager.getLaunchIntentForPackage("com.google.android.apps.maps");
        if (maps != null) {
            maps.setAction(Intent.ACTION_VIEW);
            maps.setData(Uri.parse(url));
            maps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main_activity.startActivity(maps);
        } else {
            OpenBrowser(url);
        }
    }

    @JavascriptInterface
    public void makeCall(String number) {
        // If the permission is missing, the number waits in pending_number until the user answers;
        // the replay from onRequestPermissionsResult passes this check and places the call.
        if (ContextCompat.checkSelfPermission(main_activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {

            // A number such as "0555" becomes "tel:0555"; ACTION_CALL dials without a confirmation
            // screen, which is why CALL_PHONE is checked first.
            Uri uri = Uri.parse("tel:"+number);
            Intent intent = new Intent(Intent.ACTION_CALL,uri);
            main_activity.startActivity(intent);
        } else {
            pending_number = number;
            ActivityCompat.requestPermissions(main_activity,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_CALL);
        }
    }

    // the user's answer, handed on by MainActivity
    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // An empty result array counts as a denial. Only the first entry is read, because each
        // request here asks for a single permission.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(main_activity,"PERMISSION_NOT_GRANTED",Toast.LENGTH_LONG).show();
        } else if (requestCode == REQUEST_CALL) {
            // Replays the call with the number stored before the permission request.
            makeCall(pending_number);
        } else {
            ShareImage(pending_image);
        }
    }

    @JavascriptInterface
    public void OpenBrowser(String url) {
        // Chrome is tried first; if it is missing, setPackage(null) clears the target so the
        // system picks any browser. If no browser exists at all, the second startActivity throws
        // to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.chrome");
        try {
            main_activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Chrome is probably is not installed
            // Try to open with system browser
            intent.setPackage(null);
            main_activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void OpenEmail(String addresse) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"+addresse));
        main_activity.startActivity(intent);
    }

    @JavascriptInterface
    public void OpenFacebook(String id) {
        String url = "https://www.facebook.com/" + id;
        try {
            String facebookUrl = "fb://facewebmodal/f?href=" + url;
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            main_activity.startActivity(facebookIntent);
        } catch (Exception e) {
            try {
                main_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + id)));
            } catch (Exception err) {
                // Facebook app is probably not installed
                // Open URL in browser

                OpenBrowser(url);
            }
        }
    }

    @JavascriptInterface
    public void OpenTwitter(String id) {
        // Uses the same null check on the launch intent as OpenGoogleMap.
        Uri uri = Uri.parse("https://twitter.com/"+id);
        PackageManager manager = main_activity.getPackageManager();
        Intent twitter = manager.getLaunchIntentForPackage("com.twitter.android");
        if (twitter != null) {
            twitter.setAction(Intent.ACTION_VIEW);
            twitter.setData(uri);
            twitter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main_activity.startActivity(twitter);
        } else {
            OpenBrowser(uri.toString());
        }
    }

    @JavascriptInterface
    public void OpenInstagram(String id) {
        Uri uri = Uri.parse("http://instagram.com/_u/" + id);
        PackageManager manager = main_activity.getPackageManager();
        Intent insta = manager.getLaunchIntentForPackage("com.instagram.android");
        if (insta != null) {
            insta.setAction(Intent.ACTION_VIEW);
            insta.setData(uri);
            insta.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main_activity.startActivity(insta);
        } else {
            OpenBrowser("http://instagram.com/" + id);
        }
    }

    @JavascriptInterface
    public void OpenGooglePlus(String id) {
        String packageName = "com.google.android.apps.plus";
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An explicit component is named, so a missing activity throws
            // ActivityNotFoundException into the first catch, which starts the /posts page itself
            // without using OpenBrowser. Any other exception goes to the second catch with a
            // different URL; a throw from inside the first catch is not caught by the second.
            intent.setClassName(packageName, "com.google.android.apps.plus.phone.UrlGatewayActivity");
            intent.putExtra("customAppUri", id);
            main_activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/"+id+"/posts"));
            main_activity.startActivity(browserIntent);
        } catch (Exception e) {
            // Open URL in browser
            OpenBrowser("https://plus.google.com/u/0/b/"+id+"/posts");
        }

    }

    @JavascriptInterface
    public void OpenYoutube(String channel_id) {
        // channel_id is a YouTube channel id
        String url = "https://www.youtube.com/channel/"+channel_id;
        // Same app-then-browser fallback as playVideo, but built on the channel URL.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            main_activity.startActivity(intent);
        } catch (Exception e) {
            // YouTube app is probably not installed
            // Open URL in browser.
            OpenBrowser(url);
        }
    }

    /**
     * ACTION_DIAL only fills in the number, so unlike makeCall it needs no CALL_PHONE permission.
     */
    @JavascriptInterface
    public void copyToClipboard(String tel) {
        // opens the dialer with the number filled in
        main_activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+tel)));
    }

    @JavascriptInterface
    public void HousePainter(String mode) {
        // mode is passed unchanged as the "camera_gallery" string extra.
        Intent intent = new Intent(main_activity, PainterActivity.class);
        intent.putExtra("camera_gallery",mode);
        main_activity.startActivity(intent);
    }

    @JavascriptInterface
    public void Share(String text) {
        // The shared text is always this app's own store link, for example "...details?id="
        // followed by getPackageName(); the text argument does not change it.
        String url = "http://play.google.com/store/apps/details?id=" + main_activity.getPackageName();
        String mimeType = "text/plain";
        String title = "Partager l'application - " + "مشاركة التطبيق";
        ShareCompat.IntentBuilder.from(main_activity)
                .setType(mimeType)
                .setChooserTitle(title)
                .setText(url)
                .startChooser();
    }

    @JavascriptInterface
    public void ShareImage(String string_image) {
        if (ContextCompat.checkSelfPermission(main_activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            // Expects a data URL such as "data:image/png;base64,AAAA"; the part between the first
            // and second comma is Base64-decoded. Input with no comma throws
            // ArrayIndexOutOfBoundsException.
            byte[] decode = Base64.decode(string_image.split(",")[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

            // struct image
            String path = Environment.getExternalStorageDirectory().getAbsolutePath();
            // The return value of mkdirs is ignored, so a folder that already exists is fine.
            File folder = new File(path + "/shared_images");

            folder.mkdirs();

            // The file name never changes, so each share replaces the previous image.
            File imageFile = new File(folder,"tmp.jpeg");

            if (imageFile.exists()) {
                imageFile.delete();
            }

            try (FileOutputStream fos = new FileOutputStream(imageFile)) {

                // If the bytes could not be decoded, bitmap is null and this line throws a
                // NullPointerException. The catch below handles it, as it does write errors, by
                // printing the stack trace and returning before any chooser opens.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                // Made readable by all apps so the receiving app can open the file through the
                // file URI.
                imageFile.setReadable(true, false);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // gen image URI
            Uri shareUri = Uri.fromFile(imageFile);

            // gen text
            String playstore = "http://play.google.com/store/apps/details?id=" + main_activity.getPackageName();
            // The store link sits between two marker lines as the text sent along with the image.
            String text =  " === info ===" + "\n" + playstore + "\n" +" =========== ";

            // execute send function
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // setFlags replaces all flags, so it must run before addFlags; in the other order the
            // read grant would be lost.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

            main_activity.startActivity(Intent.createChooser(shareIntent, "Partager - " + "مشاركة" ));

        } else {
            // Holds the full data URL until the storage permission answer arrives.
            pending_image = string_image;
            ActivityCompat.requestPermissions(main_activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE);
        }

    }

    @JavascriptInterface
    public void openPDF(String name_file) {
        Intent intent = new Intent(main_activity, PDFActivity.class);
        // The asset name is passed as the "file" string extra.
        intent.putExtra("file", name_file);
        main_activity.startActivity(intent);
    }

    //copy a file from the assets folder to the given path
    File copyFileFromAssets(String name_file, String path_dest_file) {
        // Any existing file is deleted first. An IOException is only printed, so the returned File
        // may be missing or partly written.
        File file = new File(path_dest_file);
        try {
            if (file.exists()) {
                file.delete();
            }

            InputStream is = main_activity.getAssets().open(name_file);
            OutputStream os = new FileOutputStream(file);
            byte[] b = new byte[1024];
            int r;
            // read returns -1 at end of stream, and only r bytes are written, so the last chunk is
            // not padded.
            while ((r = is.read(b)) != -1) {
                os.write(b, 0, r);
            }
            is.close();
            os.flush();
            os.close();

            file.setReadable(true,false);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    @JavascriptInterface
    public String paintsList() {
        // Each list getter returns the raw JSON text of one asset to the page, or null if the read
        // fails.
        return loadJSONFromAsset("json/paints_list.json");
    }

    @JavascriptInterface
    public String photosList() {
        return loadJSONFromAsset("json/photos_list.json");
    }

    @JavascriptInterface
    public String contactsList() {
        return loadJSONFromAsset("json/contacts_list.json");
    }

    @JavascriptInterface
    public String produitsList() {
        return loadJSONFromAsset("json/produits.json");
    }

    public String loadJSONFromAsset(String file) {
        try {
            InputStream is = main_activity.getAssets().open(file);
            // The buffer is sized from available() and filled by a single read; the bytes are then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @JavascriptInterface
    public int setOrientation_LANDSCAPE() {
        // The orientation is read before the request, so the value returned is the previous one
        // (ORIENTATION_PORTRAIT is 1, ORIENTATION_LANDSCAPE is 2).
        int ori = main_activity.getResources().getConfiguration().orientation;
        main_activity.setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        return ori;
    }

    @JavascriptInterface
    public int setOrientation_PORTRAIT() {
        int ori = main_activity.getResources().getConfiguration().orientation;
        main_activity.setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
        return ori;
    }

    @JavascriptInterface
    public int setOrientation_FULL_USER() {
        int ori = main_activity.getResources().getConfiguration().orientation;
        main_activity.setRequestedOrientation(SCREEN_ORIENTATION_FULL_USER);
        return ori;
    }

    @JavascriptInterface
    public void closeApp() {
        // Ends the whole process with status 0, not just the activity.
        System.exit(0);
    }


}
