// Stand-in for the AVOS Cloud SDK's SignUpCallback: told when a sign-up has finished.
package com.avos.avoscloud;

public abstract class SignUpCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
