/*
 * Shows a PDF asset, named by the intent's `file` extra, as a vertical scroll of page images. The
 * asset is copied through JSBridge to a cache file and opened read-only with PdfRenderer. Each
 * page is rendered at its own size onto a white bitmap and added as an ImageView. Any IOException
 * shows a toast with the requested name and ends the activity before a content view is set.
 */
package org.qtproject.opera_peinture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class PDFActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name_file = getIntent().getStringExtra("file");
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        // PdfRenderer needs a seekable file: use a copy of the asset
        File file = new JSBridge(this, null).copyFileFromAssets(name_file, new File(getCacheDir(), "sheet.pdf").getPath());
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // PdfRenderer draws page content over what the bitmap already holds, so the bitmap
                // is cleared to white first.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                // Closed before the next page opens, because PdfRenderer allows only one open page
                // at a time.
                page.close();
                ImageView image = new ImageView(this);
                image.setAdjustViewBounds(true);
                image.setImageBitmap(bitmap);
                pages.addView(image);
            }
        } catch (IOException e) {
            Toast.makeText(this, "PDF introuvable : " + name_file, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
    }
}
