// Stand-in for the AVOS Cloud SDK's GetCallback: receives an object fetched from the store.
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> extends AVCallback {
    public abstract void done(T object, AVException e);

    @Override
    @SuppressWarnings("unchecked")
    void internalDone(Object result, AVException e) {
        done((T) result, e);
    }
}
