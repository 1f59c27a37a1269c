// Stand-in for the AVOS Cloud SDK's SendCallback: told when a push has been sent.
package com.avos.avoscloud;

public abstract class SendCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
