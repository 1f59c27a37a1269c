/*
 * Picks camera preview and picture sizes from a Camera's supported lists, keeping sizes whose
 * width/height ratio is within 0.2 of 1.33. It orders sizes by width through CameraSizeComparator
 * and sorts the caller's list in place. A lazily created instance is shared through getInstance,
 * which takes no lock.
 */
package com.midevo.wtghost.common.utils;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyCamPara {

    private static MyCamPara myCamPara = null;
    private static final String tag="camera_wwwww";  //输出图片尺寸的日志

    private CameraSizeComparator sizeComparator = new CameraSizeComparator();

    private MyCamPara() {

    }

    public static MyCamPara getInstance( ) {
        return myCamPara == null ? (myCamPara = new MyCamPara()) : myCamPara;
    }

    /**
     * Returns the widest size no wider than th and no taller than maxH: 1280x960 (ratio 1.33)
     * qualifies for th=1280, maxH=960, but 1280x720 (1.78) does not. With no match, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public Camera.Size getPreviewSize(List<Camera.Size> list, int th,int maxH){
        Collections.sort(list, sizeComparator);
        List<Camera.Size> candidates=new ArrayList<>();
        for(Camera.Size s:list) {
            if (s.width<=th&&s.height<=maxH&&equalRate(s, 1.33f)) {
                Log.i(tag, "最终设置预览尺寸:w = " + s.width + "h = " + s.height);
                candidates.add(s);
            }
        }
        Collections.sort(candidates,sizeComparator);

        return candidates.get(candidates.size()-1);
    }

    /**
     * Returns the narrowest qualifying size wider than th, falling back to the narrowest size
     * overall when none qualifies; an empty list throws.
     */
    public Camera.Size getPictureSize(List<Camera.Size> list, int th,int maxH) {
        Collections.sort(list, sizeComparator);
        int i = 0;
        for (Camera.Size s : list) {
            if ((s.width > th) && (s.height <= maxH) && equalRate(s, 1.33f)) {
                Log.i(tag, "最终设置图片尺寸:w = " + s.width + "h = " + s.height);
                break;
            }
            i++;
        }
        if (i == list.size()) {
            i = 0;
        }
        return list.get(i);
    }


    public boolean equalRate(Camera.Size s, float rate) {
        float r = (float) (s.width) / (float) (s.height);
        return (Math.abs(r - rate) <= 0.2);
    }

    /**
     * Compares width only, so equal widths rank equal and Collections.sort, being stable, keeps
     * their input order.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
