/*
 * Makes every Camera.open throw through a Robolectric shadow, then calls the view's surfaceCreated
 * directly. It checks that the failure is absorbed: the size listener gets null and the view keeps
 * no camera.
 */
package com.minovel.camera;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraUnavailableTest.ShadowUnavailableCamera.class)
public class CameraUnavailableTest {

    /** A camera that cannot be opened: in use, or the permission not granted. */
    @Implements(Camera.class)
    public static class ShadowUnavailableCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("camera unavailable");
        }
    }

    /**
     * Starts as an empty array, not null, so the final assertNull proves the listener was called
     * with null rather than never called.
     */
    private int[] sizes = {};

    @Test
    public void aCameraThatCannotBeOpenedHandsNullSizes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CommonCameraView view = new CommonCameraView(activity, 1080, 1920, CommonCameraView.HIGH);
        view.setOnCameraSizeListener(s -> sizes = s);
        // The callback is called on the view itself, with no holder callbacks involved, since only
        // the open path matters here.
        view.surfaceCreated(view.getHolder());
        assertNull(sizes);
        assertNull(ReflectionHelpers.getField(view, "mCamera"));
    }
}
