/*
 * Stand-in for the simple-crop-image library's CropImage activity, which no registry serves. It
 * keeps the whole image (there is no selection screen): it reads "image-path", turns the image 90
 * degrees when "rotate90" is set, writes it as JPEG to "save-path" (or to a file of its own, adding
 * "noSavePath"), and returns RESULT_OK with "save-path". An unreadable image ends it with no result.
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {
    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Bitmap bitmap = BitmapFactory.decodeFile(request.getStringExtra("image-path"));
        if (bitmap == null) {
            Log.d(TAG, "cannot read " + request.getStringExtra("image-path"));
            finish();
            return;
        }
        if (request.getBooleanExtra("rotate90", false)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        Intent result = new Intent();
        String savePath = request.getStringExtra("save-path");
        if (savePath == null) {
            savePath = new File(getCacheDir(), "cropped.jpg").getAbsolutePath();
            result.putExtra("noSavePath", true);
        }
        try {
            FileOutputStream os = new FileOutputStream(savePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.close();
        } catch (IOException e) {
            Log.d(TAG, "cannot write " + savePath);
            finish();
            return;
        }
        result.putExtra("save-path", savePath);
        setResult(RESULT_OK, result);
        finish();
    }
}
