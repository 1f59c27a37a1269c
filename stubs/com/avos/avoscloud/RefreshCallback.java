// Stand-in for the AVOS Cloud SDK's RefreshCallback: receives an object refreshed from the store.
package com.avos.avoscloud;

public abstract class RefreshCallback<T extends AVObject> extends AVCallback {
    public abstract void done(T object, AVException e);

    @Override
    @SuppressWarnings("unchecked")
    void internalDone(Object result, AVException e) {
        done((T) result, e);
    }
}
