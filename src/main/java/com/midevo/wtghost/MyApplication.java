package com.midevo.wtghost;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.midevo.wtghost.common.utils.SystemUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * The application: sets up the cloud backend, the image loader and the request queue before any
 * screen starts, and holds the values the screens share.
 */
public class MyApplication extends Application {
    /**
     * Address of the phone-account service as written in the code. When the system property
     * "bookapi.url" is set (for example "http://127.0.0.1:40123"), requests to this prefix go to
     * that address instead.
     */
    private static final String BOOK_API_URL = "http://www.bookapi.example:8000";

    /**
     * Rebuilt on every onCreate; each request the screens add passes through the URL rewriter set
     * up below.
     */
    public static RequestQueue mQueue;
    // Comment avatars.
    public static DisplayImageOptions displayImageOptions;
    // Thumbnails in the map info windows.
    public static DisplayImageOptions displayImageOptionsCircleCorner;
    // Rewritten by the login screens once the installation has been saved.
    public static String installationId;
    /**
     * Stays null when the package lookup fails.
     */
    public static String version;

    private Typeface typeFaceSiYuan;

    @Override
    public void onCreate() {
        super.onCreate();
        AVOSCloud.initialize(this, "", "");
        installationId = AVInstallation.getCurrentInstallation().getInstallationId();
        try {
            version = SystemUtils.getVersionName(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The loader and the queue are process-wide, but a new application (as each Robolectric
        // test makes) must get ones bound to itself, not the previous application's.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        // The same caching as displayImageOptions, with corners rounded at a 20-pixel radius.
        displayImageOptionsCircleCorner = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new RoundedBitmapDisplayer(20))
                .build();

        // Stopping the previous queue ends its dispatcher threads before a new queue takes its
        // place.
        if (mQueue != null) {
            mQueue.stop();
        }
        mQueue = Volley.newRequestQueue(this, new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Read on every request, so the setting may change after start-up.
                String target = System.getProperty("bookapi.url");
                // Only the prefix is swapped, and the path stays. For example, BOOK_API_URL +
                // "/common/user/validation/a/b" becomes target + "/common/user/validation/a/b".
                if (target != null && originalUrl.startsWith(BOOK_API_URL)) {
                    return target + originalUrl.substring(BOOK_API_URL.length());
                }
                return originalUrl;
            }
        }));
    }

    /**
     * Source Han Sans (思源黑体), loaded from the assets on first use.
     */
    public Typeface getTypeFaceSiYuan() {
        // Loaded once per application and then kept, so the font file is read a single time.
        if (typeFaceSiYuan == null) {
            typeFaceSiYuan = Typeface.createFromAsset(getAssets(), "fonts/SourceHanSansCN-Normal.otf");
        }
        return typeFaceSiYuan;
    }
}
