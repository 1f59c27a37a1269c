// Stand-in internals for the AVOS Cloud SDK's callbacks: the common base through which the
// in-process backend hands a result to any callback type. Package-private; each public callback
// keeps a single abstract public done(..).
package com.avos.avoscloud;

abstract class AVCallback {
    abstract void internalDone(Object result, AVException e);
}
