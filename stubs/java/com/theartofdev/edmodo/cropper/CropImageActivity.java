// Stand-in for the image cropper's CropImageActivity (library not served): without UI, it reads the
// image, centre-crops it to the asked aspect ratio, writes a JPEG to the cache dir and returns its
// Uri (RESULT_OK), or the error (CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unlike the library's activity, which lets the user move a crop window, this stub crops unaided,
 * keeping the whole image if either aspect value is not positive.
 */
public class CropImageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        try {
            Uri out = crop((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            result.putExtra(CropImage.EXTRA_RESULT_URI, out);
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
        if (source == null)
            throw new FileNotFoundException("No image given");
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null)
                throw new FileNotFoundException("Cannot open " + source);
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null)
            throw new IOException("Cannot read image " + source);
        int w = bitmap.getWidth(), h = bitmap.getHeight(), cw = w, ch = h;
        if (aspectX > 0 && aspectY > 0) {
            // A 4000×3000 image at 1:1 keeps a centred 3000×3000 area, with 500 cut from each
            // side.
            if ((long) w * aspectY > (long) h * aspectX)
                cw = (int) ((long) h * aspectX / aspectY);
            else
                ch = (int) ((long) w * aspectY / aspectX);
        }
        if (cw <= 0 || ch <= 0)
            throw new IOException("Image too small to crop");
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        File file = File.createTempFile("cropped", ".jpg", getCacheDir());
        try (FileOutputStream os = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, os))
                throw new IOException("Cannot write " + file);
        }
        return Uri.fromFile(file);
    }
}
