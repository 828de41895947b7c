/*
 * Runs a full-screen portrait camera screen that takes a photo or picks one from the gallery,
 * passes it to a crop screen, and posts the cropped JPEG to a server. onCreate prepares the photo
 * folder, sizes the views from the display height and opens the camera with a chosen picture and
 * preview size; the SurfaceHolder callbacks then attach, rotate, size and release the preview. A
 * shutter tap goes through autofocus to onPictureTaken, which writes the JPEG and starts the crop
 * screen, and a gallery pick goes to the same crop screen. onActivityResult decodes the cropped
 * file and hands it to sendToServer, which leaves the bytes in Common.img and starts
 * PostImageTask. The flags safeToTakePicture and isFocusRequested gate and route shutter taps
 * between these callbacks.
 */
package ru.fenmetia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    private static final String TAG = "CameraActivity";
    
    /**
     * Opened in setCameraResolution or again in surfaceCreated, and released and set back to null
     * in surfaceDestroyed; a null value is what makes surfaceCreated reopen it.
     */
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private LinearLayout grid_layout;
    /**
     * Parameters read after the picture size is chosen and used only to set the preview size; cp
     * is read again afterwards to set the picture size.
     */
    private Camera.Parameters parameters;
    private Camera.Parameters cp;
    /**
     * Picture size picked in setCameraResolution and applied once through cp at the end of that
     * method.
     */
    private int cameraWidth;
    private int cameraHeight;
    private int previewWidth;
    private int previewHeight;
    /**
     * Width over height of the picked picture size, e.g. 4000x3000 gives 1.333; it also shapes the
     * preview size and the portrait preview width in surfaceCreated.
     */
    private double cameraAspectRatio;
    
    private ImageButton shutterBtn, questionBtn, galleryBtn;
    
    
    /**
     * Request codes that onActivityResult uses to tell a crop result from a gallery pick.
     */
    private static final int CROP_IMAGE_SIMPLECROP = 400;
    /**
     * Becomes true on the first tap on the preview and is not cleared again in this class; from
     * then on a shutter tap takes the picture at once, and onAutoFocus no longer takes one.
     */
    private boolean isFocusRequested = false;
    /**
     * Set when the preview starts in surfaceChanged and again after a captured photo is handed to
     * the crop screen; cleared on each shutter tap so a second tap cannot start another capture
     * meanwhile.
     */
    private boolean safeToTakePicture = false;
    private SurfaceView preview;
    private ImageView logo;
    
    // for device display size determination
    private DisplayMetrics displaymetrics;
    /**
     * Display height in pixels, read in onCreate before setLayoutAdjustments divides it into
     * elevenths.
     */
    private int height;
    private int width;
    
    private static final int SELECT_PHOTO = 100;

    
    // flurry initialization
    @Override
    protected void onStart()
    {
        // Each onStart opens a Flurry session that the matching onStop closes.
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            Log.d(TAG,"----------  onCreate CameraActivity ----------");

            // Stored so onPictureTaken can build its storage error dialog on this activity.
            Common.currentContext = this;
            // Runs first because it sets Common.firstRun when it creates the folder, which the
            // help dialog check at the end reads.
            appInitialization();
                
            // orientation should be set before setting content view!!!
            // portrait orientation
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            
            // requestWindowFeature must come before setContentView, or the framework throws.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            
            
            // for device display size determination
            displaymetrics = new DisplayMetrics();
            // The height read here sizes the preview, logo and grid in setLayoutAdjustments.
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            height = displaymetrics.heightPixels;
            width = displaymetrics.widthPixels;
            setContentView(R.layout.activity_camera);
            
            // Also assigns surfaceHolder, so it must run before the preview display is attached
            // below.
            setLayoutAdjustments();

            
            try {
                // Opening the camera or an empty size list throws a RuntimeException here; camera
                // can then stay null, the call below throws, the outer handler logs it and the
                // first-run help dialog is not shown.
                setCameraResolution();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            
            try {
                camera.setPreviewDisplay(surfaceHolder);
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // HelpDialog
            if (Common.firstRun) {
                String helpCameraText = getResources().getString(R.string.help_camera);
                showHelpDialog(helpCameraText);
                Common.firstRun = false;
                Log.d(TAG, "first run!");
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    // check and create app folder
    void appInitialization() {
        // mkdir creates only the last folder of the path, so its parent must already exist; on
        // failure firstRun is still set and an error dialog is shown.
        boolean success = true;
        File folder = new File(Common.APP_PHOTO_FOLDER);
        if (!folder.exists()) {
            success = folder.mkdir();
            Common.firstRun = true;
        }

        if (!success) {
            String dirError = getResources().getString(R.string.cant_create_dir);
            Common.showErrorDialog("Can't create folder!", dirError);
        }
    }

    /*  Algorithm for determining the optimal size of the captured photo.
     *  Sizes as well as aspect ratios for both photo and preview are
     *  determined. Proportional scaling on the basis of key values is done.
     */ 

    void setCameraResolution() throws RuntimeException {
        // Picks the widest supported picture size, then the widest preview size, reshapes the
        // preview to the picture's aspect ratio, starts the preview and applies the picture size.
        // Ratios are compared with integer division, so 4000x3000 and 4000x2250 both count as 1
        // and the first one listed with the widest width is kept; a later size replaces it only
        // when its whole-number ratio is strictly smaller, and the start value 42 lets any size
        // below that ratio win.
        camera = Camera.open();
        cp = camera.getParameters();
        List<Camera.Size> sl = cp.getSupportedPictureSizes();
        Camera.Size s;

        // take camera resolution with max width
        int maxWidth = 0;
        for (Camera.Size size : sl) {
            if (size.width > maxWidth) {
                maxWidth = size.width;
            }
        }

        // from resolutions with max width take the one with best aspect ratio
        // goal - find size with min w/h ratio among given max w
        int bestRatio = 4 * 10 + 2;

        // fall back to the last listed size
        s = sl.get(sl.size() - 1);
        for (Camera.Size size : sl) {
            if (size.width == maxWidth && size.width / size.height < bestRatio) {
                bestRatio = size.width / size.height;
                s = size;
            }
        }
        
        cameraWidth = s.width;
        cameraHeight = s.height;
        Log.d(TAG, "camera resolution.width = " + cameraWidth);
        Log.d(TAG, "camera resolution.height = " + cameraHeight);
        cameraAspectRatio = cameraWidth / (cameraHeight * 1.0);
        Log.d(TAG, "camera aspect ratio  (w/h) = " + cameraAspectRatio);

        parameters = camera.getParameters();
        
        sl = cp.getSupportedPreviewSizes();
        maxWidth = 0;
        for (Camera.Size size : sl) {
            if (size.width > maxWidth) {
                maxWidth = size.width;
            }
        }

        // find preview resolution with best matched aspect ratio
        bestRatio = 4 * 10 + 2;
        // fall back to the last listed size
        s = sl.get(sl.size() - 1);
        for (Camera.Size size : sl) {
            if (size.width == maxWidth && size.width / size.height < bestRatio) {
                bestRatio = size.width / size.height;
                s = size;
            }
        }
        Log.d(TAG, "preview size (best fitted from list) = " + s.width + "x" + s.height);

        // Keeps the preview height and stretches the width to the picture's ratio, e.g. a
        // 1920x1080 preview with a 1.333 picture becomes 1440x1080; the result need not be one of
        // the listed preview sizes.
        previewWidth = (int) (s.height * cameraAspectRatio);
        previewHeight = s.height;
        Log.d(TAG, "preview size (best fitted updated) = " + previewWidth + "x" + previewHeight);
        parameters.setPreviewSize(previewWidth, previewHeight);
        camera.setParameters(parameters);

        Log.e(TAG, "0");
        Log.e(TAG, "1");

        camera.startPreview();
        Log.e(TAG, "2");
        
        // Parameters are read again after the preview starts, so the picture size is set on top of
        // the preview size already applied.
        cp = camera.getParameters();

        Log.d(TAG, "assert2 " + previewWidth + " = " + cp.getPreviewSize().width);
        cp.setPictureSize(cameraWidth, cameraHeight);
        camera.setParameters(cp);
    }

    void setLayoutAdjustments() {
        preview = (SurfaceView) findViewById(R.id.surfaceView1);
        RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        // The preview takes nine elevenths of the display height, e.g. 1920 minus 3840/11 = 349
        // gives 1571; integer division drops the remainder.
        rParams.height = height - height * 2 / 11;
        preview.setLayoutParams(rParams);
        preview.setOnClickListener(this);
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        // Declares a push-buffer surface so the camera can draw into it on older platform
        // versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        logo = (ImageView) findViewById(R.id.imageView1);
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
        // The logo gets one eleventh of the display height, e.g. 174 for 1920.
        lParams.height = height / 11;

        logo.setLayoutParams(lParams);

        shutterBtn = (ImageButton) findViewById(R.id.imageButton1);
        shutterBtn.setOnClickListener(this);
        galleryBtn = (ImageButton) findViewById(R.id.imageButton2);
        galleryBtn.setOnClickListener(this);
        questionBtn = (ImageButton) findViewById(R.id.imageButton3);
        questionBtn.setOnClickListener(this);

        grid_layout = (LinearLayout) findViewById(R.id.grid_layout);
        RelativeLayout.LayoutParams paramsR = (RelativeLayout.LayoutParams) grid_layout.getLayoutParams();
        // The grid overlay is kept the same height as the preview so both cover the same area.
        paramsR.height = rParams.height;
        grid_layout.setLayoutParams(paramsR);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }


    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar only exists from Honeycomb, so the Up button is enabled only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Moves to the parent activity declared for this one and finishes this one.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The shutter stays disabled until the surface has a size and the preview is running,
        // and for good when the camera could not be opened.
        if (camera != null) {
            camera.startPreview();
            safeToTakePicture = true;
        }
        Log.d(TAG, "onSurfaceChanged");
    }

    // surface creation
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            Log.d(TAG, "onSurfaceCreated");
            // The Surface has been created, acquire the camera and tell it where
            // to draw.
            if (camera == null) {
                Log.d(TAG, "camera is null!");
                // Reached after surfaceDestroyed released the camera, e.g. on return from the crop
                // or gallery screen; the reopened camera keeps its default sizes, not those from
                // setCameraResolution.
                camera = Camera.open();
                camera.startPreview();
            }

            try {
                camera.setPreviewDisplay(holder);
                // Installs the empty onPreviewFrame callback; surfaceDestroyed removes it before
                // releasing the camera.
                camera.setPreviewCallback(this);
            }
            catch (IOException exception) {
                exception.printStackTrace();
            }

            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            Log.d(TAG, "camera preview size = " + previewSize.width + "x" + previewSize.height);

            float aspect = (float) previewSize.width / (float) previewSize.height;
            Log.d(TAG, "preview aspect ratio (w/h) = " + aspect);

            // Surface size as laid out so far, which setLayoutAdjustments set from the display
            // height.
            int previewSurfaceWidth = preview.getWidth();
            int previewSurfaceHeight = preview.getHeight();
            Log.d(TAG, "previewSurfaceWidth = " + previewSurfaceWidth);
            Log.d(TAG, "previewSurfaceHeight = " + previewSurfaceHeight);

            ViewGroup.LayoutParams lp = preview.getLayoutParams();

            // This calculation tries to make the preview take up as much of the
            // surface as possible
            // while still maintaining the correct aspect ratio
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                Log.d(TAG, "portrait orientation");
                // The preview is stopped around setDisplayOrientation and restarted after the new
                // size is applied at the end.
                camera.stopPreview();
                camera.setDisplayOrientation(90);

                lp.height = previewSurfaceHeight;
                // The camera image is rotated by 90 degrees in portrait, so the width is the
                // height divided by the picture ratio, e.g. 1571 / 1.333 gives 1178.
                lp.width = (int) (previewSurfaceHeight / cameraAspectRatio);
                Log.d(TAG, "preview new size = " + lp.width + "x" + lp.height);

                grid_layout = (LinearLayout) findViewById(R.id.grid_layout);
                RelativeLayout.LayoutParams paramsR =
                        (RelativeLayout.LayoutParams) grid_layout.getLayoutParams();
                // The grid overlay follows the resized preview so it lines up with the visible
                // camera image.
                paramsR.width = lp.width;
                paramsR.height = lp.height;
                grid_layout.setLayoutParams(paramsR);

            }
            else { // landscape
                Log.d(TAG, "landscape orientation");
                camera.stopPreview();
                camera.setDisplayOrientation(0);
                lp.width = previewSurfaceWidth;
                // Landscape uses the ratio of the actual preview size, e.g. width 1920 with ratio
                // 1.333 gives height 1440.
                lp.height = (int) (previewSurfaceWidth / aspect);
                Log.d(TAG, "preview new size = " + lp.width + "x" + lp.height);
            }

            preview.setLayoutParams(lp);
            camera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "onSurfaceDestroyed");
        if (camera != null) {
            // The preview callback is cleared before release so no more frames are delivered to
            // this activity; setting camera to null makes surfaceCreated open it again.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Shows text with one OK button whose handler only closes the dialog.
     */
    void showHelpDialog(String text) {
        new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {

                    }
                })
                .show();
    }

    @Override
    public void onClick(View v) {
        try {
            // take photo
            if (v == shutterBtn && safeToTakePicture) {
                // A tap on the preview has already focused, so the picture is taken straight away;
                // otherwise autofocus runs first and onAutoFocus takes the picture.
                if (isFocusRequested) {
                    // shutterclick
                    camera.takePicture(null, null, null, this);
                }
                else {
                    camera.autoFocus(this);
                }
                safeToTakePicture = false;
            }
            // focus requested
            if (v == preview) {
                // Tapping the preview focuses without taking a picture, since onAutoFocus skips
                // the capture once this flag is set.
                isFocusRequested = true;
                Log.d(TAG, "focus requested = true");
                camera.autoFocus(this);
            }
            // gallery
            if (v == galleryBtn) {
                // The result comes back to onActivityResult under SELECT_PHOTO.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

                photoPickerIntent.setType("image/*");

                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
            // help
            if (v == questionBtn) {
                String helpCameraText = getResources().getString(R.string.help_camera);
                showHelpDialog(helpCameraText);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onAutoFocus(boolean isFocusOk, Camera cam) {
        // Takes the picture whether or not focusing succeeded; once isFocusRequested is true this
        // callback does nothing.
        if (!isFocusRequested) {
            // shutterclick
            cam.takePicture(null, null, null, this);
        }
    }

    // called to each incoming preview frame
    @Override
    public void onPreviewFrame(byte[] arg0, Camera arg1) {

    }

    // callback for successful photo retrieve
    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        Uri imageUri;
        try {
            // The file name is the capture time in milliseconds, so each photo gets its own file
            // in the photo folder.
            String path = String.format(Common.APP_PHOTO_FOLDER + "%d.jpg", System.currentTimeMillis());

            // saving image to sd card
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                FileOutputStream os = new FileOutputStream(path);
                // Uri.parse of a plain path gives a URI whose string starts with a slash, which
                // cropImageWithSimpleCropImageLib takes as a file path directly.
                imageUri = Uri.parse(path);
                try {
                    os.write(data);
                } finally {
                    os.close();
                }
                Log.d(TAG, "Image from camera written to sd card");
            }
            else {
                String sdError = getResources().getString(R.string.sd_card_error);
                Log.d(TAG, "Image from camera cannot be written to sd card: card is unavailable");

                new AlertDialog.Builder(Common.currentContext)
                        .setMessage(sdError)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                // Once the error is read, the activity finishes as on a write
                                // error, with RESULT_FIRST_USER.
                                setResult(RESULT_FIRST_USER, new Intent());
                                finish();
                            }
                        })
                        .show();
                // Returns without starting the crop, and safeToTakePicture stays false, so the
                // shutter does nothing until the dialog finishes the activity.
                return;
            }
        } catch (Exception e) {
            // Any write error ends the activity with RESULT_FIRST_USER and skips the crop.
            e.printStackTrace();
            Intent returnIntent = new Intent();
            setResult(RESULT_FIRST_USER, returnIntent);
            finish();
            return;
        }
        Log.d(TAG, "camera activity is about to <finish>");
        Log.d(TAG, "trying to crop image with uri = " + imageUri);
        // rotate90 true marks a camera photo, which makes the crop screen get a save path.
        cropImage(imageUri, true);
        // Cleared in onClick; re-enabling here allows the next capture once the crop screen has
        // been started.
        safeToTakePicture = true;
    }

    protected void cropImage(Uri imageUri, final boolean rotate90) {
        cropImageWithSimpleCropImageLib(imageUri, rotate90);
    }

    // SimpleCropImage
    private void cropImageWithSimpleCropImageLib(Uri imageUri, final boolean rotate90) {
        String path;

        // A leading slash means a file path from onPictureTaken; any other URI, such as one from
        // the gallery, is turned into a path through Common.getRealPathFromURI.
        if (imageUri.toString().charAt(0) == '/') {
            path = imageUri.toString();
        }
        else {
            path = Common.getRealPathFromURI(this, imageUri);
        }

        Log.d(TAG, "path in cropImageWithSimpleCropImageLib = " + path);

        // Both aspect extras are sent as 0.
        int aspectX = 0;
        int aspectY = 0;

        try {
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", path);
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("rotate90", rotate90);

            if (rotate90) { // photo from the camera gets an explicit save path
                // Each camera crop is written to the same file, which onActivityResult deletes
                // after decoding it.
                String tmpPath = Common.APP_PHOTO_FOLDER + "temp_test_photo.jpg";
                intent.putExtra("save-path", tmpPath);
                
                Log.d(TAG, "image from gallery output path = " + tmpPath);
            }

            // The result arrives in onActivityResult under CROP_IMAGE_SIMPLECROP.
            startActivityForResult(intent, CROP_IMAGE_SIMPLECROP);
            
        } catch (ActivityNotFoundException e) {
            // display an error message
            String errorMessage = "Your device doesn't support the crop action!";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Bitmap bitmap;

        switch (requestCode) {
            case SELECT_PHOTO:
                if (resultCode == RESULT_OK) {
                    // Only RESULT_OK starts the crop; a cancel is just logged.
                    getImageFromGallery(imageReturnedIntent);
                }
                if (resultCode == RESULT_CANCELED) {
                    Log.d(TAG, "failed to select picture");
                }
                break;

            case CROP_IMAGE_SIMPLECROP:
                if (resultCode == RESULT_OK) {
                    String path = imageReturnedIntent.getStringExtra("save-path");
                    // The crop screen adds noSavePath only when no save path was given, that is
                    // for gallery picks. A camera crop is deleted once it has been decoded and sent.
                    boolean isFromGallery = imageReturnedIntent.getBooleanExtra("noSavePath", false);

                    // Without a save path there is no file to decode, so nothing is sent.
                    if (path == null) {

                        break;
                    }

                    Log.d(TAG, "path in onActivityResult CROP_IMAGE_SIMPLECROP = " + path);
                    // The file is decoded at full size here, not through
                    // decodeBmpWithApropriateResolutionByPath.
                    bitmap = BitmapFactory.decodeFile(path);

                    if (bitmap != null) {
                        sendToServer(bitmap);
                        if (!isFromGallery) {
                            File file = new File(path);
                            // Only the camera crop file is deleted; a gallery crop is kept.
                            file.delete();
                        }
                    }
                    else {
                        Log.e(TAG, "cant decode/open file in onActivityResult.crop");
                    }
                }

                if (resultCode == RESULT_FIRST_USER) {
                    // RESULT_FIRST_USER from the crop screen is treated as a user cancel and only
                    // logged.
                    Log.d(TAG, "failed to crop picture: canceled by user");
                }
                break;
        }
    }

    protected void getImageFromGallery(Intent imageReturnedIntent) {

        // The picked image's URI is what goes to the crop; it is later resolved to a file path in
        // cropImageWithSimpleCropImageLib.
        Uri selectedImage = imageReturnedIntent.getData();
        Log.d(TAG, "uri from gallery = " + selectedImage.toString());
        final String[] filePathColumn = {
                MediaStore.Images.Media.DATA
        };

        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null,
                null);
        cursor.moveToFirst();

        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
        cursor.getString(columnIndex);
        cursor.close();

        Integer orientation = Common.getImageOrientation(this, selectedImage);
        Log.d(TAG, "degree orientation of " + selectedImage.toString() + " is " + orientation.toString());
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;

        Log.d(TAG, "trying to crop image with uri (from gallery) = " + selectedImage);
        // rotate90 false: no save path is set, so the crop screen answers with noSavePath and the
        // result file is not deleted afterwards.
        cropImage(selectedImage, false);
    }

    /**
     * Reads only the image bounds first, then decodes again with a sample size so both sides come
     * near the display width, which serves as both target width and height.
     */
    public Bitmap decodeBmpWithApropriateResolutionByPath(String filePath) {
        int reqHeight = Common.displayWidth;
        int reqWidth = Common.displayWidth;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Calculate inSampleSize
        BitmapFactory.decodeFile(filePath, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(filePath, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Images that already fit keep a sample size of 1, i.e. full resolution.
        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee a final image
            // with both dimensions larger than or equal to the requested height
            // and width.

            if (heightRatio < widthRatio) {
                // The smaller ratio wins, so the example above decodes with a sample size of 3.
                inSampleSize = heightRatio;
            }
            else {
                inSampleSize = widthRatio;
            }
        }

        return inSampleSize;
    }

    private void sendToServer(Bitmap bitmap) {
        Log.d(TAG, "bitmap hash code = " + bitmap.hashCode());
        try {
            // The old shared stream is closed and replaced, so Common.img always holds only the
            // latest image.
            Common.img.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        Common.img = new ByteArrayOutputStream();
        // Compresses at JPEG quality 100; the result is only logged, so a failed compression still
        // starts the upload.
        boolean compressionResult = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, Common.img);
        try {
            Common.img.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "img hash code = " + Common.img.hashCode());

        Log.d(TAG, "compression result = " + compressionResult);

        Log.d(TAG, "Main: sending image to server...");
        // The task gets only the server URL from the server_url preference, or a built-in default
        // when unset; the JPEG bytes are left in Common.img.
        new PostImageTask().execute(PreferenceManager.getDefaultSharedPreferences(this).getString("server_url", "http://203.0.113.1:80"));
    }
}
