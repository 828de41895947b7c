/*
 * Keeps static state that the screens and the upload share: the context dialogs attach to, the
 * JPEG to send, the photo folder and the display width. It also has MediaStore lookups, which both
 * go through queryColumn: it asks the content resolver for one column, reads the first row and
 * closes the cursor. showErrorDialog builds on currentContext, so that field must hold a live
 * activity before it is called.
 */
package ru.fenmetia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * State shared by the activities and the upload task, and small helpers around MediaStore.
 */
public class Common {
    // The activity that dialogs are shown on.
    public static Context currentContext;
    // The JPEG that PostImageTask sends; CameraActivity.sendToServer closes and replaces it.
    public static ByteArrayOutputStream img = new ByteArrayOutputStream();
    /**
     * Computed once, when the class loads, from the external storage directory. The trailing slash
     * lets callers append a file name directly, as in APP_PHOTO_FOLDER + "temp_test_photo.jpg".
     */
    public static String APP_PHOTO_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fenmetia/";
    public static boolean firstRun = false;
    public static int displayWidth;

    public static void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(currentContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    // The OK button adds no action of its own; the click only dismisses the
                    // dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    public static String getRealPathFromURI(Context context, Uri contentUri) {
        return queryColumn(context, contentUri, MediaStore.Images.Media.DATA);
    }

    // 0 when the image has no orientation recorded.
    public static int getImageOrientation(Context context, Uri imageUri) {
        String orientation = queryColumn(context, imageUri, MediaStore.Images.ImageColumns.ORIENTATION);
        // A null covers both a null cursor and an empty result, so both give 0. Integer.parseInt
        // throws NumberFormatException if the column holds text that is not a number.
        return orientation == null ? 0 : Integer.parseInt(orientation);
    }

    private static String queryColumn(Context context, Uri uri, String column) {
        Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and a query with no rows gives null. The index is looked
            // up by name because the projection holds just this one column.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        } finally {
            // The finally block closes the cursor both on return and when getString or
            // getColumnIndexOrThrow throws.
            cursor.close();
        }
    }
}
