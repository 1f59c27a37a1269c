package com.midevo.wtghost.common.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.midevo.wtghost.R;

/**
 * Static helpers that show a centered toast built from R.layout.toast, optionally with an image
 * and a title.
 */
public class MyToast {

    /**
     * Private so the class is only used through its static methods.
     */
    private MyToast( Context context ){

    }

    /**
     * Show toast with image
     * @param text content of toast
     * @param imgId id of image
     * @return the shown toast, or null if context is null
     */
    public static Toast showToast(Context context, CharSequence text, int imgId, int duration){
        // Only this overload guards against a null context; the others dereference it directly.
        if(context == null)
            return null;

        //  显示自定义Toast
        Toast toast = new Toast(context);
        // Inflated with a null parent because the toast becomes its only container.
        LinearLayout toastView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.toast, null);
        toast.setGravity(Gravity.CENTER,0,0);
        //  设置文本
        TextView tv = (TextView) toastView.findViewById(R.id.tv_toast);
        tv.setText(text);

        // Zero means no image, so the image view keeps the visibility set in the layout.
        if(imgId != 0){
            ImageView img = (ImageView) toastView.findViewById(R.id.img_toast);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(imgId);
        }

        toast.setView(toastView);
        toast.setDuration(duration);
        toast.show();

        return toast;
    }

    /**
     * Show toast with image
     * @param textId  string id
     * @param imgId id of image
     * @return the shown toast
     */
    public static Toast showToast(Context context, int textId, int imgId, int duration){
        // Resolves the string here so all text paths go through the CharSequence overload.
        String strText = context.getResources().getString(textId);
        return showToast(context, strText, imgId, duration);
    }

    /**
     * Show toast with image
     * @param title title of toast
     * @param text content of toast
     * @param imgId id of image
     * @return the shown toast
     */
    public static Toast showToast(Context context, CharSequence title, CharSequence text, int imgId, int duration){
        //  显示自定义Toast
        Toast toast = new Toast(context);
        LinearLayout toastView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.toast, null);
        toast.setGravity(Gravity.CENTER,0,0);
        //  设置文本
        TextView tv = (TextView) toastView.findViewById(R.id.tv_toast);
        tv.setText(text);

        if(imgId != 0){
            ImageView img = (ImageView) toastView.findViewById(R.id.img_toast);
            img.setVisibility(View.VISIBLE);
            img.setImageResource(imgId);
        }

        // A null or empty title leaves the title view as the layout declares it.
        if(title != null && title.length() > 0){
            TextView tv_title = (TextView) toastView.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText(title);
        }

        toast.setView(toastView);
        toast.setDuration(duration);
        toast.show();

        return toast;
    }

    /**
     * Show toast with image
     * @param titleId string id of title
     * @param textId string id
     * @param imgId id of image
     * @return the shown toast
     */
    public static Toast showToast(Context context, int titleId, int textId, int imgId, int duration){
        // Both ids must be valid string resources or getString throws before anything is shown.
        String strTitle = context.getResources().getString(titleId);
        String strText = context.getResources().getString(textId);
        return showToast(context, strTitle, strText, imgId, duration);
    }
}
