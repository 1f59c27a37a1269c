// Stand-in for the AVOS Cloud SDK's AVUser: a row of the "_User" class. Sign-up refuses a taken
// username, login checks the password, and the current user (kept in memory) stays until logOut.
// A user's mobile phone is its "phoneNum" value, the key the app writes; SMS codes are not sent
// but written to the log (tag "AVOSCloud": "SMS code for <phone>: <code>") and checked.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AVUser extends AVObject {

    public AVUser() {
        super("_User");
    }

    public static AVUser getCurrentUser() {
        return AVOSCloud.currentUser;
    }

    /**
     * The save argument is ignored and the user is kept only in memory. The SDK, when save is
     * true, also stores the current user on the device so it survives a restart.
     */
    public static void changeCurrentUser(AVUser user, boolean save) {
        AVOSCloud.currentUser = user;
    }

    public static void logOut() {
        AVOSCloud.currentUser = null;
    }

    public static AVQuery<AVUser> getQuery() {
        return new AVQuery<AVUser>("_User");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public boolean isMobilePhoneVerified() {
        return getBoolean("mobilePhoneVerified");
    }

    // On success this user becomes the current user.
    public void signUpInBackground(SignUpCallback callback) {
        AVException e;
        synchronized (AVOSCloud.LOCK) {
            // An empty or null username is not refused here, and a null one never counts as taken.
            // The SDK rejects a sign-up without a username.
            if (findRow("username", getString("username"), null) != null) {
                e = new AVException(AVException.USERNAME_TAKEN, "Username has already been taken.");
            } else {
                e = saveNow();
                if (e == null) {
                    AVOSCloud.currentUser = this;
                }
            }
        }
        AVOSCloud.deliver(callback, null, e);
    }

    public static void logInInBackground(String username, String password, LogInCallback<AVUser> callback) {
        logIn("username", username, password, callback);
    }

    public static void loginByMobilePhoneNumberInBackground(String phone, String password,
                                                            LogInCallback<AVUser> callback) {
        logIn("phoneNum", phone, password, callback);
    }

    public static void requestMobilePhoneVerifyInBackground(String phone, RequestMobileCodeCallback callback) {
        AVOSCloud.deliver(callback, null, requestCode(AVOSCloud.verifyCodes, phone));
    }

    public static void verifyMobilePhoneInBackground(String code, AVMobilePhoneVerifyCallback callback) {
        AVOSCloud.deliver(callback, null, useCode(AVOSCloud.verifyCodes, code, "mobilePhoneVerified", true));
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, RequestMobileCodeCallback callback) {
        AVOSCloud.deliver(callback, null, requestCode(AVOSCloud.resetCodes, phone));
    }

    public static void resetPasswordBySmsCodeInBackground(String code, String newPassword,
                                                          UpdatePasswordCallback callback) {
        AVOSCloud.deliver(callback, null, useCode(AVOSCloud.resetCodes, code, "password", newPassword));
    }

    private static void logIn(String key, String value, String password, LogInCallback<AVUser> callback) {
        AVUser user = null;
        synchronized (AVOSCloud.LOCK) {
            Map<String, Object> row = findRow(key, value, password);
            if (row != null) {
                user = (AVUser) new AVUser().fill(row, Collections.<String>emptySet(), "");
                AVOSCloud.currentUser = user;
            }
        }
        AVOSCloud.deliver(callback, user,
                user == null ? new AVException(AVException.LOGIN_FAILED, "The username and password mismatch.") : null);
    }

    // The first user row whose key holds value (and whose password matches, when one is given).
    private static Map<String, Object> findRow(String key, String value, String password) {
        for (Map<String, Object> row : AVOSCloud.table("_User").values()) {
            if (value != null && value.equals(row.get(key))
                    && (password == null || password.equals(row.get("password")))) {
                return row;
            }
        }
        return null;
    }

    private static List<Map<String, Object>> rowsOfPhone(String phone) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : AVOSCloud.table("_User").values()) {
            if (phone != null && phone.equals(row.get("phoneNum"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static AVException requestCode(Map<String, String> codes, String phone) {
        synchronized (AVOSCloud.LOCK) {
            if (rowsOfPhone(phone).isEmpty()) {
                return new AVException(AVException.PHONE_NOT_FOUND, "No user has this mobile phone number.");
            }
            AVOSCloud.newSmsCode(codes, phone);
            return null;
        }
    }

    // Checks an SMS code; when it is right, sets key to value on the users of its phone (and on
    // the current user's local copy when it is one of them). A code works once.
    private static AVException useCode(Map<String, String> codes, String code, String key, Object value) {
        synchronized (AVOSCloud.LOCK) {
            for (Map.Entry<String, String> entry : codes.entrySet()) {
                if (entry.getValue().equals(code)) {
                    for (Map<String, Object> row : rowsOfPhone(entry.getKey())) {
                        row.put(key, value);
                        AVUser current = AVOSCloud.currentUser;
                        if (current != null && row.get("objectId").equals(current.objectId)
                                && !key.equals("password")) {
                            current.data.put(key, value);
                        }
                    }
                    codes.remove(entry.getKey());
                    return null;
                }
            }
            return new AVException(AVException.INVALID_SMS_CODE, "Invalid SMS code.");
        }
    }
}
