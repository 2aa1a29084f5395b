// Replacement for Android-Image-Cropper's CropImageActivity (com.theartofdev.edmodo.cropper), with no crop window: it
// asks for an image (ACTION_GET_CONTENT), cuts the largest centred part with the requested aspect ratio
// and saves it as a JPEG in the cache dir. Manifest: <activity android:name="com.theartofdev.edmodo.cropper.CropImageActivity" />
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
        if (title != null) setTitle(title);
        if (savedInstanceState != null) return;
        // Unlike the library's activity, which crops a source URI it is given and opens a picker
        // only when none is given, this always asks for an image.
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent data = new Intent();
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) throw new IOException("The image could not be read: " + source);
            int x = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
            int y = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
            int width = image.getWidth();
            int height = image.getHeight();
            // No crop window is shown, so the crop is fixed here: e.g. 4000x3000 at 1:1 gives
            // width 3000, keeping the centred square from x 500.
            if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT, false) && x > 0 && y > 0) {
                if ((long) width * y > (long) height * x) width = (int) ((long) height * x / y);
                else height = (int) ((long) width * y / x);
            }
            Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2,
                    Math.max(width, 1), Math.max(height, 1));
            File file = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            data.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(Uri.fromFile(file), null));
            setResult(RESULT_OK, data);
        } catch (IOException | RuntimeException e) {
            data.putExtra(CropImage.EXTRA_RESULT, new CropImage.ActivityResult(null, e));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        }
        finish();
    }
}
