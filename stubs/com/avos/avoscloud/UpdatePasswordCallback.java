// Stand-in for the AVOS Cloud SDK's UpdatePasswordCallback: told when a password reset by SMS code has finished.
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
