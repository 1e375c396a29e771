/*
 * Picks camera sizes whose shape best matches the surface and returns them sorted widest first.
 * Both methods run the same two passes over the size list. The first pass finds the smallest gap
 * between a size's ratio and the surface ratio, among sizes tall enough. The second pass keeps
 * every tall-enough size within a small tolerance of that gap. Preview sizes need a height of at
 * least 600 and use a 0.001 tolerance. Picture sizes need at least 1000 and use 0.01.
 */
package com.minovel.camera;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AdapterSizeUtil {
    /**
     * 从列表中选取合适的分辨率
     */
    public List<Camera.Size> getAdapterPreviewSize(List<Camera.Size> cameraSizeList, int surfaceWidth, int surfaceHeight) {
        List<Camera.Size> previewSizeList = new ArrayList<Camera.Size>();

        // The ratio is turned into short side over long side, so it compares with height/width of
        // a landscape size. A 1080x1920 surface gives 1920/1080 > 1, so it becomes 1080/1920 =
        // 0.5625.
        double targetRatio = (double) surfaceWidth / surfaceHeight;
        if(targetRatio > 1){
            targetRatio = (double) surfaceHeight / surfaceWidth;
        }

        // This is the starting minimum gap. If no size is at least 600 tall, the second pass adds
        // nothing and the returned list is empty.
        double minDiffratio = 1.0;

        for (Camera.Size size : cameraSizeList) {
            double ratio = (double) size.height / size.width;
            double diffRation = Math.abs(ratio - targetRatio);
            if(size.height >= 600 && diffRation < minDiffratio){
                minDiffratio = diffRation;
            }
        }

        // Example with target 0.5625 and best gap 0: 1920x1080 and 1280x720 both have ratio 0.5625
        // and are kept, while 1440x1080 (0.75) is dropped.
        for (Camera.Size size : cameraSizeList) {
            double ratio = (double) size.height / size.width;
            double diffRation = Math.abs(ratio - targetRatio);
            if(size.height >= 600 && diffRation < minDiffratio + 0.001){
                previewSizeList.add(size);
            }
        }

        // Sorts by width, largest first. The comparator never returns 0, so sizes of equal width
        // come out in no set order.
        Collections.sort(previewSizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size aSize, Camera.Size bSize) {
                if (aSize.width<bSize.width) {
                    return 1;
                }else {
                    return -1;
                }
            }
        });
        return previewSizeList;
    }

    /**
     * 从列表中选取合适的分辨率
     */
    public List<Camera.Size> getAdapterPictureSize(List<Camera.Size> cameraSizeList, int surfaceWidth, int surfaceHeight) {
        List<Camera.Size> pictureSizeList = new ArrayList<Camera.Size>();

        double targetRatio = (double) surfaceWidth / surfaceHeight;
        if(targetRatio > 1){
            targetRatio = (double) surfaceHeight / surfaceWidth;
        }

        double minDiffratio = 1.0;

        for (Camera.Size size : cameraSizeList) {
            double ratio = (double) size.height / size.width;
            double diffRation = Math.abs(ratio - targetRatio);
            if(size.height >= 1000 && diffRation < minDiffratio){
                minDiffratio = diffRation;
            }
        }

        for (Camera.Size size : cameraSizeList) {
            double ratio = (double) size.height / size.width;
            double diffRation = Math.abs(ratio - targetRatio);
            // The wider 0.01 tolerance here lets picture sizes with a slightly different ratio
            // share the best group.
            if(size.height >= 1000 && diffRation < minDiffratio + 0.01){
                pictureSizeList.add(size);
            }
        }

        Collections.sort(pictureSizeList, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size aSize, Camera.Size bSize) {
                if (aSize.width<bSize.width) {
                    return 1;
                }else {
                    return -1;
                }
            }
        });
        return pictureSizeList;
    }
}
