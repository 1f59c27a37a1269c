// Stand-in for the Umeng social SDK's UMImage: the image of a share, from a bitmap or a file.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public class UMImage {

    /**
     * Keeps no image, unlike the real UMImage.
     */
    public UMImage(Context context, Bitmap bitmap) {
    }

    public UMImage(Context context, File file) {
    }
}
