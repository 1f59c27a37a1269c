// Stand-in for the AVOS Cloud SDK's AVMobilePhoneVerifyCallback: told when a phone verification by SMS code has finished.
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback extends AVCallback {
    public abstract void done(AVException e);

    @Override
    void internalDone(Object result, AVException e) {
        done(e);
    }
}
