/*
 * Holds the id and phone number of a phone-account service account, both fixed when it is built.
 */
package com.midevo.wtghost.common.model;

/**
 * An account of the phone-account service.
 */
public class User {
    private String userid;
    private String phone;

    public User(String userid, String phone) {
        this.userid = userid;
        this.phone = phone;
    }

    public String getUserid() {
        return userid;
    }

    public String getPhone() {
        return phone;
    }
}
