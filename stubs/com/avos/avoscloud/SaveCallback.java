// Stand-in for the AVOS Cloud SDK's SaveCallback: told when a save has finished.
package com.avos.avoscloud;

public abstract class SaveCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
