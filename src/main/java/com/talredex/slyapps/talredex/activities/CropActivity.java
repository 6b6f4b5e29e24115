/*
 * Runs with no UI of its own. It launches the gallery picker, decodes the chosen image, optionally
 * crops it to a centred square, writes it as a JPEG in the cache, and returns the file path. Every
 * outcome finishes the activity with a result code.
 */
package com.talredex.slyapps.talredex.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image from the gallery and writes it as a JPEG in the cache, cropped to a centred
 * square when force_aspect_ratio is set. The result's "imagefile" is the file's path.
 */
public class CropActivity extends Activity {

    /**
     * There is only one request, so onActivityResult does not check this code.
     */
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker opens as soon as the activity is created.
        Intent pick = new Intent(Intent.ACTION_PICK);
        pick.setType("image/*");
        startActivityForResult(pick, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a missing URI falls to RESULT_CANCELED.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                if (getIntent().getBooleanExtra("force_aspect_ratio", false)) {
                    // Crops to a centred square. For 1200 by 800, side is 800 with an x offset of
                    // 200 and a y offset of 0.
                    int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    bitmap = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
                }
                // The current millisecond makes each output file's name different.
                File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(file);
                // Compresses the image as a JPEG at quality 90.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                setResult(RESULT_OK, new Intent().putExtra("imagefile", file.getAbsolutePath()));
            } catch (IOException e) {
                e.printStackTrace();
                // Read and write errors become a cancelled result rather than a crash.
                setResult(RESULT_CANCELED);
            }
        } else
            setResult(RESULT_CANCELED);
        // The activity finishes on every path.
        finish();
    }
}
