// Stand-in for the AVOS Cloud SDK's RequestMobileCodeCallback: told when an SMS code has been issued.
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
