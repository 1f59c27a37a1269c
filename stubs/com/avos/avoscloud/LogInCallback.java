// Stand-in for the AVOS Cloud SDK's LogInCallback: receives the user a login or sign-in produced.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> extends AVCallback {
    public abstract void done(T user, AVException e);

    @Override
    @SuppressWarnings("unchecked")
    void internalDone(Object result, AVException e) {
        done((T) result, e);
    }
}
