/*
 * Robolectric tests that drive the app end to end. The launch intent builds MainActivity, and the
 * intent it starts builds CameraActivity; each test then clicks views, fires surface and camera
 * callbacks and hands activity results back by hand. A shadow camera delivers a JPEG encoded from
 * a plain bitmap. A local HttpServer records each POSTed body and answers with the answer and
 * answerCode fields; its URL is stored in the default shared preferences under server_url. Upload
 * results come back through the main looper, so tests idle it before checking dialogs or the next
 * started intent.
 */
package ru.fenmetia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, from the launcher through the camera screen, the crop screen and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowShootingCamera.class)
public class CameraActivityTest {

    /** A camera that delivers its JPEG as a device does once takePicture is called. */
    @Implements(Camera.class)
    public static class ShadowShootingCamera extends ShadowCamera {
        /** Another app holds the camera, so it cannot be opened. */
        static boolean inUse;

        /**
         * Gives the shadow the Camera it shadows, so the picture callback receives the very camera
         * the activity opened.
         */
        @RealObject
        private Camera realCamera;

        @Implementation
        protected static Camera open() {
            // open is static, so the flag is static too and setUp resets it. While it is set,
            // every open fails with a RuntimeException.
            if (inUse) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open();
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // Only the jpeg callback is called, synchronously, and shutter, raw and postview are
            // ignored. jpeg() encodes the same bytes each time, so tests can compare the saved
            // file with a fresh call.
            jpeg.onPictureTaken(jpeg(), realCamera);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private final List<byte[]> posted = new ArrayList<>();
    /**
     * Both fields are read on every request, so a test may change them between two uploads. The
     * default answer is MathML that the parser turns into x^(n+1).
     */
    private int answerCode = 200;
    private String answer = "<math><msup><mi>x</mi><mrow><mi>n</mi><mo>+</mo><mn>1</mn></mrow></msup></math>";

    @Before
    public void setUp() throws IOException {
        ShadowShootingCamera.inUse = false;
        // Recomputed in every test, because Common keeps the path in a static field set only when
        // the class first loads.
        Common.APP_PHOTO_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Fenmetia/";
        // The upload runs where it is started, so onPostExecute waits only for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // Port 0 lets the system choose a free port; the actual port is read back for the
        // server_url preference.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request's body is kept in arrival order, so tests can count uploads and check
            // the bytes of each one.
            posted.add(exchange.getRequestBody().readAllBytes());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answerCode, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        // commit writes synchronously, unlike apply, so the URL is stored before any activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges, which frees the port before
        // the next test.
        server.stop(0);
    }

    private static byte[] jpeg() {
        // A 64x48 bitmap in one solid colour, compressed as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The launcher's intent from the manifest, MainActivity, then the camera screen it opens. */
    private ActivityController<CameraActivity> startCamera() {
        // Resolves the launch intent from the manifest, so the test fails if MainActivity stops
        // being the launch activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("ru.fenmetia");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent camera = nextStarted(main);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        return Robolectric.buildActivity(CameraActivity.class, camera).setup();
    }

    /** The next activity that the app started, taken off both of the host's lists of them. */
    private static Intent nextStarted(Activity activity) {
        // The for-result entry is dropped; only the plain Intent is returned, which is null once
        // nothing more was started.
        shadowOf(activity).getNextStartedActivityForResult();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Camera camera(CameraActivity activity) {
        // Reads CameraActivity's private field "camera" by reflection, so renaming that field
        // breaks these tests.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static void surfaceReady(CameraActivity activity) {
        SurfaceView preview = activity.findViewById(R.id.surfaceView1);
        // The shutter does nothing until a surface-changed callback arrives, so this fires one
        // with the preview's current size.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, preview.getWidth(), preview.getHeight());
    }

    /** Shutter once the surface is ready, then the focus that it asked for arrives. */
    private static void shoot(CameraActivity activity) {
        surfaceReady(activity);
        activity.findViewById(R.id.imageButton1).performClick();
        // The shutter only asks for focus; the picture is taken when this successful focus
        // callback is delivered.
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
    }

    private static String latestDialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void launcherOpensCameraScreen() {
        CameraActivity activity = startCamera().get();

        // Starting the camera screen creates the photo folder.
        assertTrue(new File(Common.APP_PHOTO_FOLDER).isDirectory());
        assertEquals(app.getString(R.string.help_camera), latestDialogMessage());

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        ViewGroup.LayoutParams preview = activity.findViewById(R.id.surfaceView1).getLayoutParams();
        // For a display 1100 pixels high, the preview and the grid get 1100 - 2200/11 = 900 and
        // the thumbnail gets 1100/11 = 100. Integer division rounds each part down.
        assertEquals(height - height * 2 / 11, preview.height);
        assertEquals(preview.height, activity.findViewById(R.id.grid_layout).getLayoutParams().height);
        assertEquals(height / 11, activity.findViewById(R.id.imageView1).getLayoutParams().height);

        // The widest picture size, and a preview as wide as the widest one, with the photo's ratio.
        Camera.Parameters parameters = camera(activity).getParameters();
        // The 800x600 picture and 640x480 preview share a 4:3 ratio, which is what lets the
        // preview match the photo's ratio.
        assertEquals(800, parameters.getPictureSize().width);
        assertEquals(600, parameters.getPictureSize().height);
        assertEquals(640, parameters.getPreviewSize().width);
        assertEquals(480, parameters.getPreviewSize().height);
    }

    @Test
    public void helpDialogOnlyOnFirstRun() {
        startCamera();
        // Clears the dialogs recorded so far, so only a dialog shown by the second start could be
        // found.
        ShadowAlertDialog.reset();
        startCamera();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void analyticsSessionFollowsTheScreen() {
        ActivityController<CameraActivity> controller = startCamera();
        // The Flurry stub logs under the tag FlurryAgent. Entry 0 comes from starting the screen
        // and entry 1 from stopping it.
        assertEquals("onStartSession CameraActivity", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
        controller.stop();
        assertEquals("onEndSession CameraActivity", ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
    }

    @Test
    public void tapOnPreviewFocusesAndShutterThenShootsAtOnce() {
        // The photo is written only to mounted storage; without this the SD-card error of
        // photoWithoutSdCardShowsErrorAndFinishes appears instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = startCamera().get();
        surfaceReady(activity);

        activity.findViewById(R.id.surfaceView1).performClick();
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        // A focus that the tap asked for takes no picture.
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));
        // A focus asked for by a tap on the preview takes no picture.
        assertNull(nextStarted(activity));

        // Focus has already succeeded, so the shutter takes the picture at once without waiting
        // for another focus callback.
        activity.findViewById(R.id.imageButton1).performClick();
        assertEquals(CropImage.class.getName(),
                nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void shutterFocusesThenPhotoGoesToCropScreen() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = startCamera().get();
        activity.findViewById(R.id.imageButton1).performClick();
        // Until the surface is ready the shutter does nothing.
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus());

        surfaceReady(activity);
        activity.findViewById(R.id.imageButton1).performClick();
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());
        assertNull(nextStarted(activity));
        shadowOf(camera(activity)).invokeAutoFocusCallback(true, camera(activity));

        Intent crop = nextStarted(activity);
        assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
        File photo = new File(crop.getStringExtra("image-path"));
        assertEquals(new File(Common.APP_PHOTO_FOLDER), photo.getParentFile());
        // The name must be one or more digits followed by .jpg.
        assertTrue(photo.getName().matches("\\d+\\.jpg"));
        // The file must hold exactly the bytes the shadow camera delivered, without re-encoding.
        assertArrayEquals(jpeg(), Files.readAllBytes(photo.toPath()));
        // Camera photos ask the crop screen for a quarter turn; gallery picks send false instead.
        assertTrue(crop.getBooleanExtra("rotate90", false));
        // The cropped result goes to a fixed temp file that croppedPhotoIsRecognisedAndShown
        // expects to be deleted after upload.
        assertEquals(Common.APP_PHOTO_FOLDER + "temp_test_photo.jpg", crop.getStringExtra("save-path"));
    }

    @Test
    public void photoWithoutSdCardShowsErrorAndFinishes() {
        CameraActivity activity = startCamera().get();
        shoot(activity);

        assertEquals(app.getString(R.string.sd_card_error), latestDialogMessage());
        // Pressing OK is what ends the screen. Idling the main looper runs the work the click
        // posts before the result code and finishing are checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void cameraInUseLeavesTheScreenOpen() {
        ShadowShootingCamera.inUse = true;
        CameraActivity activity = startCamera().get();
        // surfaceCreated is called directly, so the surface path runs while the shadow refuses to
        // open the camera. The shutter must then neither finish the screen nor start anything.
        activity.surfaceCreated(((SurfaceView) activity.findViewById(R.id.surfaceView1)).getHolder());
        surfaceReady(activity);

        activity.findViewById(R.id.imageButton1).performClick();
        assertFalse(activity.isFinishing());
        assertNull(nextStarted(activity));
    }

    @Test
    public void galleryPickGoesToCropScreen() throws IOException {
        CameraActivity activity = startCamera().get();
        activity.findViewById(R.id.imageButton2).performClick();
        Intent pick = nextStarted(activity);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "formula.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // A real MediaStore row holds the JPEG, so the activity can resolve the picked Uri to a
        // file path through its DATA column.
        Uri picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream os = app.getContentResolver().openOutputStream(picked)) {
            os.write(jpeg());
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = nextStarted(activity);
        assertArrayEquals(jpeg(), Files.readAllBytes(new File(crop.getStringExtra("image-path")).toPath()));
        // The default of true makes this pass only when the extra is present and false.
        assertFalse(crop.getBooleanExtra("rotate90", true));
        // Without save-path, the crop stub writes to a file of its own.
        assertFalse(crop.hasExtra("save-path"));
    }

    @Test
    public void helpButtonShowsHelp() {
        CameraActivity activity = startCamera().get();
        Dialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.imageButton3).performClick();
        // assertNotSame proves that a new dialog was shown, rather than the first-run dialog still
        // being the latest one.
        assertNotSame(firstRun, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(app.getString(R.string.help_camera), latestDialogMessage());
    }

    @Test
    public void upGoesToMainActivity() {
        CameraActivity activity = startCamera().get();
        // android.R.id.home is the action bar's up item; returning true means the activity handled
        // it.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Shoots a photo, runs the crop screen on it and hands its result back to the camera screen. */
    private CameraActivity shootAndCrop(boolean cropCancelled) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = startCamera().get();
        shoot(activity);
        Intent crop = nextStarted(activity);
        if (cropCancelled) {
            // A cancelled crop hands back RESULT_FIRST_USER and an intent with no save-path,
            // without running the crop screen.
            shadowOf(activity).receiveResult(crop, Activity.RESULT_FIRST_USER, new Intent());
        } else {
            // Otherwise the crop stub really runs on the photo, and its result code and intent are
            // passed back as the system would pass them.
            CropImage cropScreen = Robolectric.buildActivity(CropImage.class, crop).setup().get();
            shadowOf(activity).receiveResult(crop, shadowOf(cropScreen).getResultCode(),
                    shadowOf(cropScreen).getResultIntent());
        }
        return activity;
    }

    @Test
    public void croppedPhotoIsRecognisedAndShown() {
        CameraActivity activity = shootAndCrop(false);
        // The upload body ran inline, so only onPostExecute, waiting on the main looper, is left
        // to run.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted.size());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the body is an encoded image.
        assertEquals((byte) 0xFF, posted.get(0)[0]);
        assertEquals((byte) 0xD8, posted.get(0)[1]);
        // The temp file from the crop is deleted once it has been sent.
        assertFalse(new File(Common.APP_PHOTO_FOLDER + "temp_test_photo.jpg").exists());

        Intent show = nextStarted(activity);
        assertEquals(ShowActivity.class.getName(), show.getComponent().getClassName());
        assertEquals("x^(n+1)", show.getStringExtra("winput"));
        ShowActivity shown = Robolectric.buildActivity(ShowActivity.class, show).setup().get();
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertEquals("x^(n+1)", ((TextView) content.getChildAt(0)).getText().toString());
    }

    @Test
    public void noNetworkShowsInternetError() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the recognizer returns before any POST, so posted stays empty.
        shadowOf(cm).setActiveNetworkInfo(null);
        CameraActivity activity = shootAndCrop(false);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(posted.isEmpty());
        assertEquals(app.getString(R.string.error_internet_connection), latestDialogMessage());
        assertNull(nextStarted(activity));
    }

    @Test
    public void serverFaultOrEmptyInputShowsConnectionError() {
        // Any code but 200 leaves isConnection false, so this gives the connection error.
        answerCode = 500;
        CameraActivity activity = shootAndCrop(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_connection), latestDialogMessage());
        assertNull(nextStarted(activity));

        answerCode = 200;
        // An empty math element gives empty input, which leads to the same connection error.
        answer = "<math></math>";
        // Clears the first half's dialog, so the check below sees only a dialog from the second
        // upload.
        ShadowAlertDialog.reset();
        activity = shootAndCrop(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.error_connection), latestDialogMessage());
        assertNull(nextStarted(activity));
    }

    @Test
    public void backDuringUploadCancels() {
        CameraActivity activity = shootAndCrop(false);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.uploading),
                shadowOf((ProgressDialog) spinner).getMessage().toString());
        // Back on the progress dialog cancels the upload, so no ShowActivity and no newer dialog,
        // such as an error, may follow.
        spinner.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(spinner.isShowing());
        assertNull(nextStarted(activity));
        assertSame(spinner, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cancelledCropSendsNothing() {
        CameraActivity activity = shootAndCrop(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(posted.isEmpty());
        // No progress dialog means that no upload was started.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(nextStarted(activity));
    }
}
