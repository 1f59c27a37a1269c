package com.midevo.wtghost.common.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midevo.wtghost.common.model.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Accounts of the phone-account service.
 */
public class UserUtils {
    private static final String SIGN_UP_URL = "http://www.bookapi.example:8000/common/user/signup";

    /**
     * Posts a new account to the service. The answer's "code" is "1" when the phone already has an
     * account; otherwise its "data" holds the new account (see json2User).
     */
    public static void signUp(String email, String nickname, String password, String phone,
                              String headImage, RequestQueue queue,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            // A null value removes its key, so that field is left out of the body.
            body.put("email", email);
            body.put("nickname", nickname);
            body.put("password", password);
            body.put("phone", phone);
            body.put("headImage", headImage);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a body, this is a POST. The listener gets the whole answer; json2User reads the
        // account from it.
        queue.add(new JsonObjectRequest(Request.Method.POST, SIGN_UP_URL, body, listener, errorListener));
    }

    /**
     * Reads the account in the answer's "data"; null when the answer has none.
     */
    public static User json2User(JSONObject response, Context context) {
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            return null;
        }
        // optString gives an empty string for a missing field, so the User may hold an empty id or
        // phone.
        return new User(data.optString("userid"), data.optString("phone"));
    }
}
