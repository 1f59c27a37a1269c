/*
 * Static helpers around the asynchronous AVUser and AVQuery calls for phone sign-up and SMS
 * verification, login, password reset by SMS, profile updates and user lookup. Results reach the
 * caller through the callbacks passed in. Helpers that act on AVUser.getCurrentUser do nothing
 * when no user is logged in. Sign-up and login record the device type and MyApplication.version on
 * the user.
 */
package com.midevo.wtghost.common.utils;

import android.text.TextUtils;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVMobilePhoneVerifyCallback;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.LogInCallback;
import com.avos.avoscloud.RequestMobileCodeCallback;
import com.avos.avoscloud.SaveCallback;
import com.avos.avoscloud.SignUpCallback;
import com.avos.avoscloud.UpdatePasswordCallback;
import com.midevo.wtghost.MyApplication;

import java.util.List;

public class AvosUserUtils {
    /**
     * Uses the phone as username and first looks up users with that username. If the first match
     * has a verified phone, the callback gets an AVException with code 444 and no account is
     * created. Otherwise, including when the query fails and list is null, it signs up and then
     * requests the SMS code. The sign-up error is not inspected, so the code request is sent in
     * every case. The callback gets the result of that request.
     */
    public static void signUp(final String phone, String pass,final RequestMobileCodeCallback mobileCodeCallback){
        final AVUser user = new AVUser();
        user.setUsername(phone);
        user.setPassword(pass);
        user.put("phoneNum",phone);
        user.put("createdPhoneType","android");
        user.put("createdVersion", MyApplication.version);
        user.put("loginPhoneType","android");
        user.put("loginVersion",MyApplication.version);
        AVQuery<AVUser> query = AVUser.getQuery();
        query.whereEqualTo("username",phone);
        query.findInBackground(new FindCallback<AVUser>() {
            @Override
            public void done(List<AVUser> list, AVException e) {
                if(list != null && !list.isEmpty() && list.get(0).isMobilePhoneVerified()){
                    mobileCodeCallback.done(new AVException(444,"user already exist"));
                    return;
                }

                user.signUpInBackground(new SignUpCallback() {
                    @Override
                    public void done(AVException e) {
                        AVUser.requestMobilePhoneVerifyInBackground(phone,mobileCodeCallback);
                    }
                });
            }
        });

    }

    public static void verifyPhoneCode(String smsCode,AVMobilePhoneVerifyCallback phoneVerifyCallback){
        AVUser.verifyMobilePhoneInBackground(smsCode, phoneVerifyCallback);
    }

    public static void requestPhoneCode(String phone,RequestMobileCodeCallback callback){
        AVUser.requestMobilePhoneVerifyInBackground(phone,callback);

    }

    /**
     * The caller's callback runs first. After that, any current user gets fetchWhenSave, so its
     * later saves also refresh it.
     */
    public static void login(String phone,String pass,final LogInCallback<AVUser> callback){
        LogInCallback<AVUser> logInCallback = new LogInCallback<AVUser>() {
            @Override
            public void done(AVUser avUser, AVException e) {
                callback.done(avUser,e);
                // a failed login leaves no current user
                AVUser currentUser = getCurrentUser();
                if (currentUser != null) {
                    currentUser.setFetchWhenSave(true);
                }
            }
        };
        AVUser.loginByMobilePhoneNumberInBackground(phone,pass,logInCallback);
    }



    /**
     * First step of a reset: sends the SMS code that resetPasswordByCode then takes along with the
     * new password.
     */
    public static void requestResetPassword(String phone,RequestMobileCodeCallback requestMobileCodeCallback){
        AVUser.requestPasswordResetBySmsCodeInBackground(phone,requestMobileCodeCallback);
    }


    public static void resetPasswordByCode(String smsCode,String newPass,UpdatePasswordCallback updatePasswordCallback){
        AVUser.resetPasswordBySmsCodeInBackground(smsCode, newPass, updatePasswordCallback);
    }

    /**
     * With no current user, nothing is saved and the callback is never called.
     */
    public static void editUserName(String name,SaveCallback callback){
        AVUser user = getCurrentUser();
        if(user != null){
            user.put("nickName",name);
            user.saveInBackground(callback);
        }
    }

    /**
     * Stores the flag string under a fixed key through update, with no result reported.
     */
    public static void asynUserBuyInfo(String flag){
        update("io_yuedu_iEileen_tymPurchase",flag);
    }

    /**
     * Fire-and-forget write to the current user; the save outcome is ignored, and the call does
     * nothing when no one is logged in.
     */
    public static void update(String key,String value){
        AVUser avUser = getCurrentUser();
        if(avUser != null) {
            avUser.put(key, value);
            avUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {

                }
            });
        }
    }

    public static AVUser getCurrentUser(){
        return AVUser.getCurrentUser();
    }

    /**
     * The account is keyed by userId, not by phone; the phone goes only into phoneNum. The
     * caller's callback gets the sign-up result.
     */
    public static void signAvosUser(String phone,String password,final String userId,final String userName,final String headImgUrl,final String loginType,SignUpCallback callback){
        AVUser user = new AVUser();
        user.setUsername(userId);
        user.put("nickName",userName);
        user.put("phoneNum",phone);
        user.setPassword("PLACEHOLDER_PASSWORD");
        user.put("headImageUrl",headImgUrl);
        user.put("loginType",loginType);
        user.put("createdPhoneType","android");
        user.put("createdVersion",MyApplication.version);
        user.put("loginPhoneType","android");
        user.put("loginVersion",MyApplication.version);
        user.signUpInBackground(callback);
    }

    /**
     * Logs in with the phone as username and the fixed password that signAvosUser sets.
     */
    public static void login(String phone,LogInCallback callback){
        AVUser.logInInBackground(phone,"PLACEHOLDER_PASSWORD",callback);
    }

    /**
     * On success the user becomes the persisted current user before anything else. The order
     * matters because update writes to getCurrentUser. The device fields are refreshed and saved.
     * phoneNum is filled only when a phone is given and the stored value is empty. The callback is
     * optional and gets the user and error either way.
     */
    public static void loginAvosUser(String username,String password,final String phone,final LogInCallback callback){
    AVUser.logInInBackground(username, password, new LogInCallback<AVUser>() {
        @Override
        public void done(AVUser user, AVException e) {
            if(e == null){
                user.setFetchWhenSave(true);
                AVUser.changeCurrentUser(user,true);
                user.put("createdPhoneType","android");
                user.put("createdVersion",MyApplication.version);
                user.put("loginPhoneType","android");
                user.put("loginVersion",MyApplication.version);
                user.saveInBackground();
                if(!TextUtils.isEmpty(phone)){
                    if(TextUtils.isEmpty(user.getString("phoneNum"))){
                        update("phoneNum",phone);
                    }
                }
            }
            if(callback != null){
                callback.done(user,e);
            }
        }
    });
    }

    /**
     * Hands every user with that username to the callback, errors included.
     */
    public static void getAVUserByUserId(String userId, FindCallback<AVUser> callback) {
        AVQuery<AVUser> query = AVUser.getQuery();
        query.whereEqualTo("username",userId);
        query.findInBackground(callback);
    }

    /**
     * Reports the first user with that username, or null on error or no match. A null listener is
     * allowed.
     */
    public static void getUserById(String accountId,final OnCompleteListener<AVObject> onCompleteListener) {
       AVQuery<AVObject> query = AVQuery.getQuery("_User");
        query.whereEqualTo("username",accountId).findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if(e!=null || list == null || list.isEmpty()){
                    if(onCompleteListener!=null){
                        onCompleteListener.onComplete(null);
                    }
                    return;
                }
                AVObject userAVUser = list.get(0);
                if(onCompleteListener!=null){
                    onCompleteListener.onComplete(userAVUser);
                }
            }
        });
    }

    /**
     * Single-result callback used by getUserById.
     */
    public interface OnCompleteListener<T>{
        void onComplete(T result);
    }
}
