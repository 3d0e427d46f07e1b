/*
 * Shows an image from a local file in a small draggable window over other apps. Each start reads
 * the image path, size and position from the intent and stores them in fields. showFloatImage then
 * copies them into the layout parameters built in onCreate and adds the window, but only when none
 * is shown yet, as tracked by the static isShow flag. The inner touch listener drags the window by
 * changing those same parameters, and onDestroy removes it and clears the flag.
 */
package com.dravibex.float_window;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FloatImageService extends Service {

    private final static String TAG = "FloatImageService";


    private WindowManager windowManager;

    private WindowManager.LayoutParams layoutParams;//布局参数

    private ImageView btnImage;


    /**
     * Static, so it is shared by every instance of this class; true from a successful addView
     * until onDestroy removes the view.
     */
    public static boolean isShow = false;

    private String imageUrl = null;


    /**
     * Defaults for size and position, kept between starts; a start without a width or height extra
     * reuses the last values.
     */
    private int width = 50;

    private int height = 50;

    private int x = 50, y = 50;

    Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        //针对8.0进行适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Translucent format, so transparent pixels in the image show what lies beneath the
        // window.
        layoutParams.format = PixelFormat.TRANSLUCENT;

        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE //禁止获取焦点
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;         //不模拟触摸

        //设置悬浮按钮的初始位置 因为这里的x，y是相对于重力中心的值，左上角的坐标为（0,0），所以这里按钮会位于中心靠左上的位置
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.x = x;
        layoutParams.y = y;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            imageUrl = intent.getStringExtra("image");

            // A missing or empty extra falls back to a fixed default value.
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = "https://float-assets.example/default.png";
            }


            // getIntExtra returns the current field value when the key is absent, so the first
            // start without this extra keeps width 50.
            width = intent.getIntExtra("width", width);

            height = intent.getIntExtra("height", height);

            // Unlike width and height, x and y fall back to a fixed 100 rather than to the last
            // position.
            x = intent.getIntExtra("x", 100);

            y = intent.getIntExtra("y", 100);

            // showFloatImage copies the new width, height, x and y into layoutParams before it adds
            // the window.
            showFloatImage();

        } catch (Exception e) {
            // Any failure, including an IOException from reading the image file, is printed, shown
            // as a toast and written to the log file.
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            this.writeLog(e.toString());
        }
        // Not sticky: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Like the button service's log, the file is deleted and rewritten, so it holds only this
     * content.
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

    private void showFloatImage() throws IOException {
        // A window already on screen is left unchanged, even though the fields now hold the new
        // size and position from this start.
        if (isShow) {
            Toast.makeText(getApplicationContext(), "悬浮已经打开了！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The image value is treated as a path on the device; a value that names no existing file
        // stops here with a toast and no window.
        File imageFile = new File(imageUrl);
        if (!imageFile.exists()) {
            Toast.makeText(getApplicationContext(), "文件不存在！", Toast.LENGTH_SHORT).show();
            return;
        }

        Context context = getApplicationContext();
        if (Settings.canDrawOverlays(FloatImageService.this)) {

            btnImage = new ImageView(context);

            FileInputStream stream = new FileInputStream(imageFile);
            // decodeStream returns null for data it cannot decode, and the ImageView then shows
            // nothing.
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();

            btnImage.setImageBitmap(bitmap);

            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.x = x;
            layoutParams.y = y;
            // Example: width 120, height 80, x 30 and y 40 place a 120 by 80 pixel window 30
            // pixels right of the top-left corner and 40 pixels down.
            windowManager.addView(btnImage, layoutParams);
            btnImage.setOnTouchListener(new FloatingOnTouchListener());

            // Set only after addView succeeds, so a failed add leaves the flag false and a later
            // start can try again.
            isShow = true;
        } else {
            Toast.makeText(getApplicationContext(), "不支持打开或未授权", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadImage(String url) {
        try {
            URL mlUrl = new URL(url);
            //  使用HttpURLConnection打开连接
            HttpURLConnection urlConn = (HttpURLConnection) mlUrl.openConnection();
            // 设置超时时间
            urlConn.setConnectTimeout(6000);
            // 设置输入流
            urlConn.setDoInput(true);
            // 不使用缓存
            urlConn.setUseCaches(false);
            // 链接网络
            urlConn.connect();
            // 获得返回的输入流
            InputStream in = urlConn.getInputStream();
            // 解析返回的输入流
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // 关闭输入流
            in.close();

            Message message = new Message();
            message.obj = bitmap;
            handler.sendMessage(message);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDestroy() {
        // Removes the view only when isShow says one was added, so stopping a service whose start
        // failed or was refused skips removeView.
        if (isShow) {
            windowManager.removeView(btnImage);
            isShow = false;
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //实现悬浮框拖动的监听类
    private class FloatingOnTouchListener implements View.OnTouchListener {
        /**
         * Last raw pointer position; each move adds only the change since the previous event to
         * layoutParams, the same object the window was added with.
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
            // Returning false does not consume the event, so the view's own touch handling still
            // runs.
            return false;
        }
    }

}
