// Stand-in for the AVOS Cloud SDK's AVFile: saving keeps the bytes in a folder on this machine
// (java.io.tmpdir/avoscloud-files) and the URL is a file:// URL the image loader can open.
package com.avos.avoscloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AVFile {
    private final String name;
    private final byte[] data;
    private final File localFile;
    private String url;

    public AVFile(String name, byte[] data) {
        this(name, data, null);
    }

    private AVFile(String name, byte[] data, File localFile) {
        this.name = name;
        this.data = data;
        this.localFile = localFile;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath)
            throws FileNotFoundException {
        File file = new File(absoluteLocalPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        return new AVFile(name, null, file);
    }

    /**
     * Copies on the calling thread, unlike the SDK's background upload; only the callback is
     * posted later.
     */
    public void saveInBackground(SaveCallback callback) {
        AVOSCloud.deliver(callback, null, store());
    }

    // Copies the bytes into the files folder once; also used when an AVObject holding this file
    // is saved.
    AVException store() {
        if (url != null) {
            return null;
        }
        File dir = new File(System.getProperty("java.io.tmpdir"), "avoscloud-files");
        dir.mkdirs();
        File target = new File(dir, AVOSCloud.randomHex(24) + "-" + name);
        try (InputStream in = data != null ? new ByteArrayInputStream(data) : new FileInputStream(localFile);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            return new AVException(AVException.FILE_ERROR, "Could not save file: " + e.getMessage());
        }
        url = "file://" + target.getAbsolutePath();
        return null;
    }

    public String getUrl() {
        return url;
    }

    // No resizing service exists here: the thumbnail is the file itself.
    public String getThumbnailUrl(boolean scaleToFit, int width, int height) {
        return url;
    }
}
