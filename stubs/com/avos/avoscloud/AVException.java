// Stand-in for the AVOS Cloud SDK's AVException: the error a backend operation reports, with a
// numeric code and a message.
package com.avos.avoscloud;

public class AVException extends Exception {
    // Codes the in-process backend reports.
    static final int FILE_ERROR = 1;
    static final int OBJECT_NOT_FOUND = 101;
    static final int USERNAME_TAKEN = 202;
    static final int LOGIN_FAILED = 210;
    static final int PHONE_NOT_FOUND = 213;
    static final int INVALID_SMS_CODE = 603;

    /**
     * No getCode() here, unlike the SDK.
     */
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    @Override
    public String toString() {
        return "AVException [" + code + "] " + getMessage();
    }
}
