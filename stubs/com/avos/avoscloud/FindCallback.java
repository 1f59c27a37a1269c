// Stand-in for the AVOS Cloud SDK's FindCallback: receives the rows a query found.
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> extends AVCallback {
    public abstract void done(List<T> list, AVException e);

    @Override
    @SuppressWarnings("unchecked")
    void internalDone(Object result, AVException e) {
        done((List<T>) result, e);
    }
}
