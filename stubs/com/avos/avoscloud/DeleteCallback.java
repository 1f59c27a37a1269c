// Stand-in for the AVOS Cloud SDK's DeleteCallback: told when a delete has finished.
package com.avos.avoscloud;

public abstract class DeleteCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
