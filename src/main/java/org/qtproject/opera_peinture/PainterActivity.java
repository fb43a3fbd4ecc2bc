/*
 * Lets the user recolour a photo with the app's paints. onCreate builds a scrolling row of swatch
 * buttons from the paints JSON asset, a label for the chosen paint and the photo view, then asks
 * the camera or the gallery for a picture. The picture comes back in onActivityResult, which keeps
 * a mutable ARGB copy or finishes if none came. Once both a paint and the photo are set, a tap
 * maps the touch point to a photo pixel and flood-fills the connected region of similar colour
 * with the paint.
 */
package org.qtproject.opera_peinture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

public class PainterActivity extends Activity {
    private static final int REQUEST_PHOTO = 1;
    // how far (sum of RGB differences) a pixel may be from the touched one and still be painted
    private static final int TOLERANCE = 60;

    LinearLayout palette;
    ImageView photoView;
    /**
     * Mutable copy made in onActivityResult; it stays null until a picture arrives, and the touch
     * listener checks for that.
     */
    Bitmap photo;
    private TextView selected;
    /**
     * Last swatch clicked; while it is null, taps on the photo do nothing.
     */
    private ColorModel paint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        palette = new LinearLayout(this);
        selected = new TextView(this);
        photoView = new ImageView(this);
        try {
            // A JSONException is printed and leaves the palette with whatever swatches were added
            // before it.
            JSONArray paints = new JSONArray(new JSBridge(this, null).loadJSONFromAsset("json/paints_list.json"));
            for (int i = 0; i < paints.length(); i++) {
                JSONObject color = paints.getJSONObject(i);
                addSwatch(new ColorModel(color.getString("HEXcolor"), color.getString("reference")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HorizontalScrollView paletteScroll = new HorizontalScrollView(this);
        paletteScroll.addView(palette);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(paletteScroll);
        root.addView(selected);
        // Zero height with weight 1 gives the photo all the vertical space left under the palette
        // and the label.
        root.addView(photoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Only ACTION_DOWN paints, so a drag fills once; returning true consumes every event on
        // the view.
        photoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && paint != null && photo != null) {
                paintAt(event.getX(), event.getY());
            }
            return true;
        });

        // Any value other than "camera", including a missing extra, opens the gallery picker.
        Intent request = "camera".equals(getIntent().getStringExtra("camera_gallery"))
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        startActivityForResult(request, REQUEST_PHOTO);
    }

    private void addSwatch(ColorModel color) {
        // Color.parseColor throws IllegalArgumentException on a string it cannot read.
        int rgb = Color.parseColor(color.getHEXcolor());
        Button swatch = new Button(this);
        swatch.setText(color.getReference());
        swatch.setBackgroundColor(rgb);
        // Brightness uses weights 0.299, 0.587 and 0.114 scaled by 1000, so the threshold 128000
        // is about half of full white. For #2E86C1: 46*299 + 134*587 + 193*114 = 114414, which is
        // at or below the threshold, so the text is white.
        boolean light = Color.red(rgb) * 299 + Color.green(rgb) * 587 + Color.blue(rgb) * 114 > 128000;
        swatch.setTextColor(light ? Color.BLACK : Color.WHITE);
        // The lambda captures this swatch's own ColorModel, so each button selects its own paint.
        swatch.setOnClickListener(v -> {
            paint = color;
            selected.setText(color.getReference());
        });
        palette.addView(swatch);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; REQUEST_PHOTO is the only request this activity starts.
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap picked = null;
        if (resultCode == RESULT_OK && data != null) {
            // A camera capture started without an output URI returns a thumbnail in the "data"
            // extra and no data URI, while the gallery returns a content URI.
            if (data.getData() == null) {
                picked = data.getParcelableExtra("data");
            } else {
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // decodeStream gives null for data it cannot decode, and that case then ends
                    // the activity like a cancel.
                    picked = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A cancel, a missing result or a failed decode all end the activity.
        if (picked == null) {
            finish();
            return;
        }
        // Decoded and thumbnail bitmaps may be immutable; this mutable ARGB_8888 copy lets
        // setPixels write the paint and gives full 32-bit colours to compare.
        photo = picked.copy(Bitmap.Config.ARGB_8888, true);
        photoView.setImageBitmap(photo);
    }

    // view coordinates -> photo pixels, then flood fill of the touched area with the chosen paint
    private void paintAt(float viewX, float viewY) {
        float[] point = {viewX, viewY};
        // The inverse of the image matrix undoes the view's scaling and centring and maps the
        // touch into the drawable's own coordinates.
        Matrix inverse = new Matrix();
        photoView.getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        int w = photo.getWidth(), h = photo.getHeight();
        // Rescaling by bitmap size over drawable intrinsic size handles a drawable whose size
        // differs from the bitmap's. For example, a 100 px wide photo whose drawable is 200 wide
        // maps drawable x 80 to pixel 40.
        int x = (int) (point[0] * w / photoView.getDrawable().getIntrinsicWidth());
        int y = (int) (point[1] * h / photoView.getDrawable().getIntrinsicHeight());
        // Touches in the margins around the scaled picture fall outside the bitmap and are
        // ignored.
        if (x < 0 || y < 0 || x >= w || y >= h) return;

        // Row-major copy of every pixel, with index y*w + x; in a 100-wide photo, pixel (10,25) is
        // index 2510.
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        int target = pixels[y * w + x];
        int color = Color.parseColor(paint.getHEXcolor());
        // Painted pixels are compared against the original target colour, so a paint close to that
        // colour would still match. The seen flags stop such pixels from being queued again
        // forever.
        boolean[] seen = new boolean[w * h];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        // Breadth-first fill; a pixel can be queued several times, and the check at poll time
        // drops the repeats.
        queue.add(y * w + x);
        while (!queue.isEmpty()) {
            int p = queue.poll();
            // The match test happens when a pixel is taken off the queue, not when it is added.
            if (seen[p] || !close(pixels[p], target)) continue;
            seen[p] = true;
            pixels[p] = color;
            // The column test p % w keeps left and right steps inside the same row. The row tests
            // keep up and down steps inside the array.
            if (p % w > 0) queue.add(p - 1);
            if (p % w < w - 1) queue.add(p + 1);
            if (p >= w) queue.add(p - w);
            if (p < w * (h - 1)) queue.add(p + w);
        }
        // The whole buffer is written back at once; invalidate redraws the view because the bitmap
        // changed in place.
        photo.setPixels(pixels, 0, w, 0, 0, w, h);
        photoView.invalidate();
    }

    /**
     * Sum of absolute RGB differences, with alpha ignored. White against (235,235,235) scores 60
     * and matches; against (234,234,234) it scores 63 and does not.
     */
    private static boolean close(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) <= TOLERANCE;
    }
}
