/*
 * Exposes float-window control to uni-app JavaScript. enableFloatWindow either starts
 * FloatImageService with the image path, size and position from an options object or stops it, and
 * it reports the result through the success or fail callback. Starting first checks overlay
 * permission and, without it, opens the system settings page instead of starting the service.
 */
package com.dravibex.float_window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class FloatWindow extends UniModule {


    private String TAG = "FloatWindow";


    @UniJSMethod(uiThread = false)
    public void enableFloatWindow(boolean condition, JSONObject option, UniJSCallback callbackFun, UniJSCallback fail) {


        if (condition) {

            try {

                // The result is discarded; a null option throws here, which sends the error to the
                // fail callback.
                option.toJSONString();
                // A missing image key throws a NullPointerException on toString, and a missing
                // number unboxes null and throws; both end in the fail callback.
                startService(option.get("image").toString(), option.getInteger("width"), option.getInteger("height"), option.getInteger("x"), option.getInteger("y"));
                if (callbackFun != null) {
                    // Sent once startService returns, which includes the case where only the
                    // permission screen was opened, because startService handles its own errors
                    // with a toast.
                    callbackFun.invoke("ok");
                }
            } catch (Exception e) {
                // 调用失败回调，传递错误信息
                if (fail != null) {
                    fail.invoke(e.toString());
                }
                e.printStackTrace();
            }

        } else {
            stopService(callbackFun, fail);
        }
    }


    /**
     * 显示Toast，并通过回调返回显示的内容
     *
     * @param str      要显示的文字
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void showToast(String str, UniJSCallback callback) {

        Toast.makeText(mWXSDKInstance.getContext(), str, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            // Echoes the shown text back to JavaScript.
            callback.invoke(str);
        }
    }


    private void startService(String image, int width, int height, int x, int y) {
        // 获取上下文对象
        Context context = mUniSDKInstance.getContext();
        try {

            if (!Settings.canDrawOverlays(context)) {
                Toast.makeText(context, "悬浮权限未打开！", Toast.LENGTH_SHORT).show();
                // Opens the overlay permission page for this app. The cast needs the module's
                // context to be an Activity, and any exception is caught below and shown as a
                // toast.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                ((Activity) context).startActivityForResult(intent, 0);
            } else {
                Intent intent = new Intent(context, FloatImageService.class);
                // These extra names must match the keys FloatImageService reads in onStartCommand.
                intent.putExtra("image", image);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                intent.putExtra("x", x);
                intent.putExtra("y", y);
                context.startService(intent);
            }
        } catch (Exception error) {
            Toast.makeText(context, error.toString(), Toast.LENGTH_SHORT).show();
        }

    }


    private void stopService(UniJSCallback callbackFun, UniJSCallback fail) {
        // 获取上下文对象
        Context context = mUniSDKInstance.getContext();
        try {


            // Stopping leads to FloatImageService.onDestroy, which removes the window if one is
            // shown.
            context.stopService(new Intent(context, FloatImageService.class));

            if (callbackFun != null) {
                callbackFun.invoke("ok");
            }
        } catch (Exception e) {
            // 调用失败回调，传递错误信息
            if (fail != null) {
                fail.invoke(e.toString());
            }
            e.printStackTrace();
        }
    }

}
