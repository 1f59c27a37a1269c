package com.midevo.wtghost.common.utils;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midevo.wtghost.common.widget.MyProgressDialog;

import org.json.JSONObject;

/**
 * Base request for the account actions (SMS code, code check): a JSON request that can show a
 * progress dialog while it runs. With a null body it is a GET.
 */
public class JsonObjectBaseAuthActionRequest extends JsonObjectRequest {
    /**
     * Null while no dialog is showing; set by showDialog and cleared on delivery.
     */
    private MyProgressDialog progressDialog;

    public JsonObjectBaseAuthActionRequest(String url, JSONObject jsonRequest,
                                           Response.Listener<JSONObject> listener,
                                           Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    /**
     * Shows a progress dialog now; it closes when the answer or the error is delivered.
     */
    public void showDialog(Context context, String title, String message, boolean cancelable) {
        progressDialog = MyProgressDialog.show(context, title, message, true, cancelable);
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Dismissed before the listener runs, so the listener never sees the spinner still up.
        dismissDialog();
        super.deliverResponse(response);
    }

    @Override
    public void deliverError(VolleyError error) {
        dismissDialog();
        super.deliverError(error);
    }

    private void dismissDialog() {
        // Null when showDialog was never called or delivery already happened, so the dialog is
        // dismissed at most once.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
