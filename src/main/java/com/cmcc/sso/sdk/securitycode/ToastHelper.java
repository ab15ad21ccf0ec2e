/*
 * Builds toasts from a custom layout with an icon and a message. The ok, error and warning toasts
 * differ only in their icon resource. Builder holds defaults that are copied into the helper, and
 * only the Y offset can be set. A non-zero X or Y pins the toast to Gravity.TOP at that offset;
 * when both are zero the platform's default placement is kept.
 */
package com.cmcc.sso.sdk.securitycode;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.sso.sdk.R;

public class ToastHelper {
    /**
     * Field initializers run before this body, so the builder's values are the ones that remain.
     */
    private ToastHelper(Builder builder){
        this.okIconRes = builder.okIconRes;
        this.errIconRes = builder.errIconRes;
        this.warnIconRes = builder.warnIconRes;
        this.gravityX = builder.gravityX;
        this.gravityY = builder.gravityY;
    }

    private int okIconRes = R.mipmap.sso_toast_ok_icon;
    private int errIconRes = R.mipmap.sso_toast_err_icon;
    private int warnIconRes = R.mipmap.sso_toast_warn_icon;
    private int gravityX = 0;
    private int gravityY = 0;

    public Toast makeToast(Context ctx, Drawable drawable, String msg){
        Toast toast = new Toast(ctx);
        View view = View.inflate(ctx, R.layout.sso_layout_toast,null);
        ImageView imgToast = (ImageView)view.findViewById(R.id.iv_sso_toast);
        TextView tvMessage = (TextView)view.findViewById(R.id.tv_sso_toast);
        // The icon is applied as the view background; this step is skipped if the image view is
        // missing or the drawable is null.
        if(imgToast != null && drawable!= null) {
            setIconBackground(imgToast, drawable);
        }

        // A null or empty msg leaves the layout's own text in place.
        if(!TextUtils.isEmpty(msg)){
            tvMessage.setText(msg);
        }
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        // For example, gravityY 840 places the toast 840 px below the top; an offset of 0 from
        // getKeyboardOffset falls back to the default position.
        if(gravityX != 0 || gravityY != 0){
            toast.setGravity(Gravity.TOP, gravityX ,gravityY);
        }
        return toast;
    }

    public Toast makeErrorToast(Context ctx, String msg){
        return makeToast(ctx, getIconDrawable(ctx, errIconRes),msg);
    }

    public Toast makeWarnToast(Context ctx, String msg){
        return makeToast(ctx, getIconDrawable(ctx, warnIconRes),msg);
    }

    public Toast makeOkToast(Context ctx, String msg){
        return makeToast(ctx, getIconDrawable(ctx,okIconRes),msg);
    }

    /**
     * Uses Context.getDrawable from API 21, and the Resources lookup on older versions.
     */
    static Drawable getIconDrawable(Context ctx, int resId){
        Drawable drawable;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = ctx.getDrawable(resId);
        }else{
            drawable = ctx.getResources().getDrawable(resId);
        }

        return drawable;
    }

    /**
     * setBackground exists from API 16; earlier versions need setBackgroundDrawable.
     */
    static void setIconBackground(View targetView, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            targetView.setBackground(drawable);
        } else {
            targetView.setBackgroundDrawable(drawable);
        }
    }


    public static class Builder {
        private int okIconRes = R.mipmap.sso_toast_ok_icon;
        private int errIconRes = R.mipmap.sso_toast_err_icon;
        private int warnIconRes = R.mipmap.sso_toast_warn_icon;
        private int gravityX = 0;
        private int gravityY = 0;

        public Builder(){

        }

        public Builder setGravityY(int value){
            gravityY = value;
            return this;
        }

        public ToastHelper build(){
            return new ToastHelper(this);
        }
    }
}
