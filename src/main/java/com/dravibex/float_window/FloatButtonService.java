/*
 * Keeps a draggable green button floating over other apps while the service runs. onCreate
 * prepares one shared set of window layout parameters, and onStartCommand adds the button with
 * them through the window manager once overlay permission is granted. The inner touch listener
 * moves that same window by rewriting the shared parameters on each drag. Errors from starting are
 * shown as a toast and written to a log file, and onDestroy takes the window away.
 */
package com.dravibex.float_window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;

public class FloatButtonService extends Service {

    /**
     * Static, so other code can read it without a reference to the service; onCreate sets it to
     * true.
     */
    public static boolean isStarted = false;

    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;//布局参数

    private Button button;

    @Override
    public void onCreate() {
        super.onCreate();
        isStarted = true;
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        //针对8.0进行适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later accept only this overlay type for windows drawn over other
            // apps; older releases use the system alert type below.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // An opaque pixel format with no alpha, which suits a button that fills its whole window
        // with solid green.
        layoutParams.format = PixelFormat.RGB_888;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // Not focusable, so key input stays with the app underneath; not touch modal, so touches
        // outside the 500 by 100 window reach the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE //禁止获取焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;         //不模拟触摸

        //设置悬浮按钮的初始位置 因为这里的x，y是相对于重力中心的值，左上角的坐标为（0,0），所以这里按钮会位于中心靠左上的位置
        layoutParams.width = 500;
        // With left-top gravity, the offsets below count from the screen's top-left corner, so the
        // button starts 300 pixels right of it and 300 pixels down.
        layoutParams.height = 100;
        layoutParams.x = 300;
        layoutParams.y = 300;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // Only the first start that has overlay permission adds the Button; later starts keep
            // that one window.
            showFloatButton();
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            this.writeLog(e.toString());
        }
        // Not sticky: if the system kills the service, it is not recreated until something starts
        // it again.
        return START_NOT_STICKY;
    }

    /**
     * Deletes the old file first, so the log holds only the latest message; a failure while
     * writing is shown as a toast instead of being thrown.
     */
    private void writeLog(String content) {
        try {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/app.txt";
            File f = new File(filePath);
            // 删除旧的日志文件
            f.delete();
            FileWriter fw = new FileWriter(filePath);
            fw.append(content);
            fw.flush();
            fw.close();
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFloatButton() {
        if (button != null) {
            return;
        }
        Context context = getApplicationContext();
        // Without overlay permission nothing is added and button stays null, so a later start
        // tries again.
        if (Settings.canDrawOverlays(FloatButtonService.this)) {
            button = new Button(context);
            button.setText("悬浮按钮");
            button.setBackgroundColor(Color.GREEN);
            // Adds the window with the shared layoutParams object; the drag listener later changes
            // that same object.
            windowManager.addView(button, layoutParams);
            button.setOnTouchListener(new FloatingOnTouchListener());
            Toast.makeText(getApplicationContext(), "打开悬浮成功！", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), "不支持打开哦", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets code holding this instance end the service; stopSelf leads to onDestroy, which removes
     * the button.
     */
    public void stopService() {
        this.stopSelf();
    }

    @Override
    public void onDestroy() {
        // Removes the button window so it does not outlive the service.
        if (button != null) {
            windowManager.removeView(button);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //实现悬浮框拖动的监听类
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * Last raw screen position seen, so each move applies only the change since the previous
         * event.
         */
        private int x;
        private int y;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    x = (int) event.getRawX();
                    y = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int nowX = (int) event.getRawX();
                    int nowY = (int) event.getRawY();
                    // Example: a press at (400, 320) followed by a move to (410, 300) gives a
                    // change of (10, -20), moving the window from (300, 300) to (310, 280).
                    int movedX = nowX - x;
                    int movedY = nowY - y;
                    x = nowX;
                    y = nowY;
                    layoutParams.x = layoutParams.x + movedX;
                    layoutParams.y = layoutParams.y + movedY;
                    windowManager.updateViewLayout(v, layoutParams);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the button's own handling, so presses still
            // reach it.
            return false;
        }
    }
}
