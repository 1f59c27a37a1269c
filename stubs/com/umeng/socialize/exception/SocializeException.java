// Stand-in for the Umeng social SDK's SocializeException: the error type of a failed sign-in.
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

    public SocializeException(String message) {
        super(message);
    }
}
