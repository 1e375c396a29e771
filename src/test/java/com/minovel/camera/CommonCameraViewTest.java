/*
 * Drives CommonCameraView against Robolectric's camera and surface shadows. setUp registers a back
 * camera with sensor orientation 90 and seeds parameter strings for sizes, focus modes, zoom and
 * exposure. Tests then read p to see what the view set, which relies on the shadow handing the
 * same Parameters object to every open of camera 0. The helpers build and attach a view, fire the
 * holder's surface callbacks as the system would, and read the private mCamera field. The tests
 * cover size choice per grade, display orientation, timed and on-demand focus, picture taking,
 * preview restart, zoom, exposure, flash and frame delivery.
 */
package com.minovel.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.ToneGenerator;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommonCameraViewTest {

    /** A camera whose autoFocus throws, as some devices do. */
    @Implements(Camera.class)
    public static class ShadowFocusFailingCamera extends ShadowCamera {
        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            throw new RuntimeException("autoFocus failed");
        }
    }

    private Activity activity;
    /**
     * Shared parameters: seeded in setUp and read after the view acts.
     */
    private Camera.Parameters p;
    /**
     * Filled by the size listener as {previewWidth, previewHeight, pictureWidth, pictureHeight};
     * it stays null if the view reported nothing.
     */
    private int[] sizes;
    private final List<byte[]> frames = new ArrayList<>();
    private final List<byte[]> pictures = new ArrayList<>();
    /**
     * Records each picture's bytes, so the list size counts the shots taken.
     */
    private final Camera.PictureCallback pictureCallback = (data, camera) -> pictures.add(data);

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        // Registering info for id 0 lets Camera.open(0) succeed, and its orientation 90 feeds the
        // display orientation checks.
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        p = camera.getParameters();
        // Lists use the "WxH,WxH" format that Parameters parses for getSupported sizes.
        p.set("preview-size-values", "1920x1080,1280x720,960x720,640x480");
        p.set("picture-size-values", "4160x3120,4000x3000,3264x2448,2592x1944,1600x1200,1280x960,640x480");
        p.set("focus-mode-values", "auto,continuous-picture");
        p.set("max-zoom", "60");
        p.set("max-exposure-compensation", "12");
        p.set("min-exposure-compensation", "-12");
        // With a step of 0.5 and indexes -12 to 12, the range is -6 to +6 EV.
        p.set("exposure-compensation-step", "0.5");
        // This camera only serves to reach the parameters; the view opens camera 0 itself later.
        camera.release();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private CommonCameraView view(int grade) {
        CommonCameraView view = new CommonCameraView(activity, 1080, 1920, grade);
        view.setOnCameraSizeListener(s -> sizes = s);
        view.setOnPreviewFrameListener(frames::add);
        // The view is in the activity's window before any surface callback fires, as on a device.
        activity.setContentView(view);
        return view;
    }

    private CommonCameraView created(int grade) {
        return create(view(grade));
    }

    /**
     * The fake holder keeps the callbacks the view registered, which create and destroy replay.
     */
    private static ShadowSurfaceView.FakeSurfaceHolder holder(CommonCameraView view) {
        return ((ShadowSurfaceView) shadowOf(view)).getFakeSurfaceHolder();
    }

    /** The system's part: it calls the callbacks registered on the view's holder. */
    private static CommonCameraView create(CommonCameraView view) {
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceCreated(holder(view));
        return view;
    }

    private static void destroy(CommonCameraView view) {
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) callback.surfaceDestroyed(holder(view));
    }

    /**
     * Null before creation, after destroy, or after a failed open.
     */
    private static Camera camera(CommonCameraView view) {
        return ReflectionHelpers.getField(view, "mCamera");
    }

    /**
     * Replaces the picture list before creation and returns the chosen picture size from sizes[2]
     * and sizes[3].
     */
    private String picture(int grade, String pictureSizes) {
        p.set("picture-size-values", pictureSizes);
        created(grade);
        return sizes[2] + "x" + sizes[3];
    }

    @Test
    public void previewOpensCameraZeroSetsItUpAndReleasesItWhenDestroyed() {
        CommonCameraView view = created(CommonCameraView.HIGH);
        Camera camera = camera(view);

        // HIGH takes the widest preview matching the 1080x1920 surface and the widest picture.
        assertArrayEquals(new int[]{1920, 1080, 4160, 3120}, sizes);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals("1920x1080", p.getPreviewSize().width + "x" + p.getPreviewSize().height);
        assertEquals("4160x3120", p.getPictureSize().width + "x" + p.getPictureSize().height);
        assertEquals(ImageFormat.JPEG, p.getPictureFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
        // The sensor's 90 minus the default display rotation of 0 gives 90.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertTrue(shadowOf(camera).isPreviewing());

        destroy(view);
        assertNull(camera(view));
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        // After destroy, a pushed frame reaches no listener.
        shadowOf(camera).invokePreviewCallback(new byte[]{1});
        assertTrue(frames.isEmpty());
    }

    @Test
    public void previewWithoutContinuousFocusUsesAutoAndRefocusesOnATimer() throws InterruptedException {
        p.set("focus-mode-values", "auto");
        CommonCameraView view = created(CommonCameraView.HIGH);
        Camera camera = camera(view);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        // The refocus runs off the test thread, so this polls up to 50 times 20 ms, about 1 s.
        for (int i = 0; i < 50 && !shadowOf(camera).hasRequestedAutoFocus(); i++) Thread.sleep(20);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // The timed refocus runs, so a focus on demand does nothing, not even set the focus mode.
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // MACRO is a marker: any focus mode written by setCameraAutoFocus would replace it.
        p.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
        view.setCameraAutoFocus();
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, p.getFocusMode());
        destroy(view);

        // Created again 1.2 s later: only the new task refocuses, so nothing comes 2.5 s after the first.
        Thread.sleep(1200);
        camera = camera(create(view));
        for (int i = 0; i < 50 && !shadowOf(camera).hasRequestedAutoFocus(); i++) Thread.sleep(20);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        // Clears the shadow's request flag, so the next check only sees requests made after this
        // point.
        camera.cancelAutoFocus();
        // The test ends about 1.2 + 1.8 = 3.0 s after the first creation, past its 2.5 s mark,
        // while the new task's own refocus is not yet due.
        Thread.sleep(1800);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        destroy(view);
    }

    @Test
    public void displayOrientationSubtractsTheDisplayRotationFromTheSensor() {
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // The sensor's 90 minus 270 for ROTATION_270, wrapped into 0 to 359: (90 - 270 + 360) %
        // 360 = 180.
        assertEquals(180, shadowOf(camera(created(CommonCameraView.HIGH))).getDisplayOrientation());
    }

    @Test
    public void gradesPickPreviewAndPictureSizes() {
        created(CommonCameraView.MEDIUM);
        // MEDIUM and LOW share the 1280x720 preview but step down the picture list to 3264x2448
        // and 2592x1944.
        assertArrayEquals(new int[]{1280, 720, 3264, 2448}, sizes);
        created(CommonCameraView.LOW);
        assertArrayEquals(new int[]{1280, 720, 2592, 1944}, sizes);
    }

    @Test
    public void pictureGradesFromOneTwoOrThreeCandidatesGoWidestFirst() {
        // With one candidate every grade gets it; with two, MEDIUM and LOW share the second; with
        // three, each grade takes one in list order.
        assertEquals("4000x3000", picture(CommonCameraView.LOW, "4000x3000"));
        assertEquals("2000x1500", picture(CommonCameraView.MEDIUM, "4000x3000,2000x1500"));
        assertEquals("2000x1500", picture(CommonCameraView.LOW, "4000x3000,2000x1500"));
        assertEquals("2000x1500", picture(CommonCameraView.MEDIUM, "4000x3000,2000x1500,1600x1200"));
        assertEquals("1600x1200", picture(CommonCameraView.LOW, "4000x3000,2000x1500,1600x1200"));
    }

    @Test
    public void pictureBandsFallBackWhenEmpty() {
        // No top band: the two widest serve as high and medium, over the medium found by band.
        String noTop = "2816x2112,2592x1944,2048x1536,1600x1200";
        assertEquals("2816x2112", picture(CommonCameraView.HIGH, noTop));
        assertEquals("2592x1944", picture(CommonCameraView.MEDIUM, noTop));
        // Heights 3000, 2000 and 1000 sit on the band edges: medium is the middle, low the last.
        String edges = "4160x3120,4000x3000,2666x2000,1333x1000";
        assertEquals("2666x2000", picture(CommonCameraView.MEDIUM, edges));
        assertEquals("1333x1000", picture(CommonCameraView.LOW, edges));
    }

    @Test
    public void takePictureShootsAfterFocusWithABeep() {
        CommonCameraView view = created(CommonCameraView.HIGH);
        Camera camera = camera(view);
        // Turns on the shutter beep checked below.
        view.setOnShutter(true);

        view.setTakePicture(pictureCallback);
        // Taking a picture switches the focus mode to AUTO and waits for the focus callback;
        // nothing is shot yet.
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertTrue(pictures.isEmpty());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(1, pictures.size());
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());

        view.setTakePicture(pictureCallback);
        // A failed focus (false) still shoots.
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        assertEquals(2, pictures.size());
    }

    @Test
    public void takePictureOnAMiModelShootsWithoutFocus() {
        // With this model string the picture is delivered at once, with no focus request.
        ShadowBuild.setModel("MI 8");
        CommonCameraView view = created(CommonCameraView.HIGH);
        view.setTakePicture(pictureCallback);
        assertEquals(1, pictures.size());
        assertFalse(shadowOf(camera(view)).hasRequestedAutoFocus());
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    @Config(shadows = ShadowFocusFailingCamera.class)
    public void takePictureShootsWhenAutoFocusThrows() {
        created(CommonCameraView.HIGH).setTakePicture(pictureCallback);
        assertEquals(1, pictures.size());
    }

    @Test
    public void setPreviewCameraRestartsThePreviewOrOpensTheCamera() {
        CommonCameraView view = created(CommonCameraView.HIGH);
        Camera camera = camera(view);
        view.setTakePicture(pictureCallback);
        // Leaves the camera as after a capture: preview stopped and frame callback removed, which
        // setPreviewCamera has to undo.
        camera.stopPreview();
        camera.setPreviewCallback(null);

        view.setPreviewCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, p.getFocusMode());
        shadowOf(camera).invokePreviewCallback(new byte[]{1});
        assertEquals(1, frames.size());

        destroy(view);
        // Cleared so the next assertion proves a fresh open reported the sizes again.
        sizes = null;
        view.setPreviewCamera();
        assertTrue(shadowOf(camera(view)).isPreviewing());
        assertArrayEquals(new int[]{1920, 1080, 4160, 3120}, sizes);
    }

    @Test
    public void autoFocusOnDemandOncePerTwoSeconds() throws InterruptedException {
        CommonCameraView view = created(CommonCameraView.HIGH);
        Camera camera = camera(view);

        view.setCameraAutoFocus();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        camera.cancelAutoFocus();
        // A second request within 2 s of the first is ignored; the 2.2 s sleep passes that window.
        view.setCameraAutoFocus();
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        Thread.sleep(2200);
        view.setCameraAutoFocus();
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
    }

    @Test
    public void seekNumberMapsOntoTheZoomRange() {
        CommonCameraView view = created(CommonCameraView.HIGH);
        // max-zoom 60 over 20 steps gives 3 per step: 7 gives 21 and 20 gives 60.
        view.setSeekNumber(7);
        assertEquals(21, p.getZoom());
        view.setSeekNumber(20);
        assertEquals(60, p.getZoom());
    }

    @Test
    public void exposureLevelsAreQuarterRangesClampedToTheCamera() {
        CommonCameraView view = view(CommonCameraView.HIGH);
        // Set before creation, so the level is applied when the camera opens: a quarter of the
        // 12-index range is 3, so level 2 gives 6.
        view.setInitExposureCompensationLevel(2);
        create(view);
        assertEquals(6, p.getExposureCompensation());

        view.setExposureCompensationLevel(-1);
        assertEquals(-3, p.getExposureCompensation());
        // Level 5 gives 15 and level -5 gives -15; they are clamped to the camera's 12 and -12.
        view.setExposureCompensationLevel(5);
        assertEquals(12, p.getExposureCompensation());
        view.setExposureCompensationLevel(-5);
        assertEquals(-12, p.getExposureCompensation());
    }

    @Test
    public void alterFlashSetsTheModeOnlyWithACameraAndAFlash() {
        // Fails without a camera, then with a camera but no flash feature on the device.
        assertFalse(view(CommonCameraView.HIGH).alterFlash(1));
        CommonCameraView view = created(CommonCameraView.HIGH);
        assertFalse(view.alterFlash(1));

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Indexes 0 to 3 map to auto, on, off and torch in that order.
        String[] modes = {Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON,
                Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH};
        for (int i = 0; i < modes.length; i++) {
            assertTrue(view.alterFlash(i));
            assertEquals(modes[i], p.getFlashMode());
        }
    }

    @Test
    public void previewFramesReachTheListener() {
        CommonCameraView view = created(CommonCameraView.HIGH);
        byte[] frame = {1, 2, 3};
        shadowOf(camera(view)).invokePreviewCallback(frame);
        // assertSame shows the frame buffer reaches the listener as the same array, not a copy.
        assertSame(frame, frames.get(0));
    }
}
