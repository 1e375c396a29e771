/*
 * Checks how AdapterSizeUtil filters camera sizes against a 1080x1920 portrait surface. Each test
 * builds a size list from flat width/height pairs and compares the result as a space-joined "WxH"
 * string, so both the kept sizes and their order are checked. The expected results keep only
 * widescreen sizes above a height floor, widest first, and accept 1920x1088 as a near match to
 * 16:9.
 */
package com.minovel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterSizeUtilTest {

    private final AdapterSizeUtil util = new AdapterSizeUtil();

    /**
     * Camera.Size is an inner class, so a Camera instance from Camera.open(0) is needed to build
     * one. The arguments are read in pairs, e.g. (1280, 720, 960, 720) gives two sizes; an odd
     * count throws on the i + 1 index.
     */
    private static List<Camera.Size> sizes(int... widthHeight) {
        Camera camera = Camera.open(0);
        List<Camera.Size> sizes = new ArrayList<>();
        for (int i = 0; i < widthHeight.length; i += 2) sizes.add(camera.new Size(widthHeight[i], widthHeight[i + 1]));
        return sizes;
    }

    /**
     * Joins sizes as "WxH" with a space after each; trim drops the last space, e.g. "1920x1080
     * 1280x720".
     */
    private static String text(List<Camera.Size> sizes) {
        StringBuilder text = new StringBuilder();
        for (Camera.Size size : sizes) text.append(size.width).append('x').append(size.height).append(' ');
        return text.toString().trim();
    }

    @Test
    public void previewSizesMatchTheSurfaceRatioFromHeight600WidestFirst() {
        List<Camera.Size> list = sizes(1280, 720, 960, 720, 1920, 1080, 1024, 576);
        // 960x720 is 4:3 and is dropped; 1024x576 is 16:9 but only 576 high, under the 600 the
        // test name gives.
        assertEquals("1920x1080 1280x720", text(util.getAdapterPreviewSize(list, 1080, 1920)));
        // A landscape surface is folded to the same ratio.
        assertEquals("1920x1080 1280x720", text(util.getAdapterPreviewSize(list, 1920, 1080)));
    }

    @Test
    public void pictureSizesMatchTheSurfaceRatioFromHeight1000WidestFirst() {
        List<Camera.Size> list = sizes(1280, 720, 1920, 1088, 4000, 3000, 3840, 2160);
        // 4000x3000 is 4:3 and 1280x720 is under 1000 high, so both are dropped.
        assertEquals("3840x2160 1920x1088", text(util.getAdapterPictureSize(list, 1080, 1920)));
    }

    @Test
    public void noSizeHighEnoughGivesAnEmptyList() {
        // Both sizes are 4:3 and under 1000 high, so the result is an empty list rather than null.
        assertTrue(util.getAdapterPictureSize(sizes(1280, 960, 640, 480), 1080, 1920).isEmpty());
    }
}
