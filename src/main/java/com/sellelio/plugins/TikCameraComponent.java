/*
 * Shows a live back-camera preview inside a uni-app page and saves still photos as JPEG files. The
 * host view is a SurfaceView whose surface events this class receives. It opens the legacy
 * android.hardware.Camera from surfaceCreated when camera permission is already held, or from the
 * permission result once access is granted. The camera field is the shared state: openCamera
 * replaces it, surfaceDestroyed releases and clears it, and takePhoto, startPreview and
 * stopPreview act only while it is set. Photos are written from a picture callback that restarts
 * the preview afterwards.
 */
package com.sellelio.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TikCameraComponent extends UniComponent<SurfaceView> implements SurfaceHolder.Callback{

    private SurfaceView surfaceView;

    /**
     * Set only after an open succeeds; surfaceChanged reopens the camera only when it is true.
     */
    private boolean hasPermission;
    final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    /**
     * The one open camera; null before the first open and after surfaceDestroyed.
     */
    private Camera  camera;
    /**
     * Captured in initComponentHostView so the permission result can open the camera into the host
     * view's surface.
     */
    private SurfaceHolder surfaceHolder;
    public final  String TAG = "TikCameraComponent";
    /**
     * Supplies the contexts for permission checks and toasts in the callbacks.
     */
    private UniSDKInstance uniSDKInstance;
    public TikCameraComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent,  basicComponentData);
        this.uniSDKInstance = instance;
        // Permission is requested as the component is built; the preview opens in
        // onRequestPermissionsResult once the camera is granted.
        PermissionControler.requestPermissions((Activity) instance.getContext(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * Makes the same permission request as the other constructor; the flag goes only to the
     * superclass.
     */
    public TikCameraComponent(UniSDKInstance instance, AbsVContainer parent, int flag, AbsComponentData basicComponentData) {
        super(instance, parent, flag, basicComponentData);
        this.uniSDKInstance = instance;
        PermissionControler.requestPermissions((Activity) instance.getContext(),
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //permissions是请求得到授权的权限名称，grantResults是对应权限的授权结果
        Context  ctx =  uniSDKInstance.getUIContext();
        Toast.makeText(ctx, String.join(",", permissions), Toast.LENGTH_SHORT);
        UniLogUtils.i(TAG, String.join(",", permissions));
        // Checks the camera grant itself rather than grantResults, so a denied storage permission
        // does not stop the preview.
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A failed open is only printed; hasPermission stays false, so surfaceChanged will not
        // retry.
        try {
            openCamera(surfaceHolder);
            hasPermission = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    @Override
    protected  SurfaceView initComponentHostView(Context context){
        // Surface callbacks are registered before the view is returned, so the first
        // surfaceCreated reaches this component.
        surfaceView = new SurfaceView(context);
        surfaceHolder = surfaceView.getHolder();
        // Push buffers is the type the camera preview needed on old Android versions; newer
        // versions set it automatically and ignore this call.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(this);
        surfaceHolder.setFixedSize(1920, 1080);//设置相机预览的尺寸为1920*1080
        // Sets a minimum of 100 pixels each way; setWidth later changes only the width minimum.
        surfaceView.setMinimumHeight(100);
        surfaceView.setMinimumWidth(100);
        return surfaceView;
    }
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
      try {
          // Without camera permission the permission result opens the camera instead.
          if (ContextCompat.checkSelfPermission(uniSDKInstance.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
              return;
          }
          openCamera(surfaceHolder);
          hasPermission = true;
      }catch (IOException e){
          e.printStackTrace();
          UniLogUtils.i(TAG,"surfaceCreated is err");
      }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        try {
            // Reopens only for an RGB_565 surface; the camera opened earlier is released first.
            if(format==PixelFormat.RGB_565) {
                if (!hasPermission)
                    return;
                openCamera(surfaceHolder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Logged for every format, including formats that trigger no reopen.
        Log.i(TAG,"surfaceChanged is " +format);
    }

    /**
     * Opens the camera into the given surface and starts the preview; a camera opened earlier is
     * released first, so a second open does not fail while the first still holds it.
     */
    private void openCamera(SurfaceHolder holder) throws IOException {
        if(camera!=null)
            camera.release();
        // Camera.open() takes the first back-facing camera.
        camera = Camera.open();
        camera.setPreviewDisplay(holder);
        camera.startPreview();
        // A null callback starts one focus pass and reports nothing back.
        camera.autoFocus(null);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops and releases the camera so others can open it; nulling it makes takePhoto answer an
        // error afterwards.
        if(camera!=null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        Log.i(TAG,"surfaceCreated is surfaceDestroyed");
    }
    @UniComponentProp(name="width")
    public void setWidth(int  width){
        // The width property sets only the view's minimum width; the height keeps its 100-pixel
        // minimum.
        surfaceView.setMinimumWidth(width);
        Log.i(TAG,"surfaceCreated is setWidth");
    }
    @UniJSMethod(uiThread = false)
    public void takePhoto( JSONObject options, final UniJSCallback success, final UniJSCallback error){
        // With no camera open only the error callback answers.
        if(camera==null){
          if(error!=null)
              error.invoke(CommonUtils.getJsonMessage(CommonUtils.ERROR_CODE,"camera is not open!",null));
          return;
        }
        // Read once here and captured by the callback, which runs later when the shot is ready.
        final String fileName = options.getString("fileName");
        // The callback re-encodes the camera's JPEG bytes at this quality, from 0 to 100.
        final int quality =options.getInteger("quality");
        // Camera.takePicture stops the preview; the callback restarts it after the write, whether
        // or not it succeeded.
        camera.takePicture(null,null, new Camera.PictureCallback(){
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                //data为byte[]格式
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                File file = new File(fileName);
                File fileParent = file.getParentFile();
                // mkdir creates only one level; a deeper missing path makes the stream open fail
                // with FileNotFoundException. A bare file name has no parent to create.
                if(fileParent!=null && !fileParent.exists()){
                    fileParent.mkdir();
                }
                Log.i(TAG,file.getAbsolutePath());
                try {
                    // false truncates, so an existing file of the same name is replaced.
                    FileOutputStream fos =new FileOutputStream(file,false);
                    bmp.compress(Bitmap.CompressFormat.JPEG,quality, fos);
                    fos.flush();
                    fos.close();
                    // The reply carries the absolute path, so a relative fileName comes back
                    // resolved.
                    if(success!=null){
                        JSONObject res = new JSONObject();
                        res.put("file",file.getAbsolutePath());
                        JSONObject jsonObject =  CommonUtils.getJsonMessage(CommonUtils.SUCCESS_CODE,"take photo success!",res);
                        success.invoke(jsonObject);
                    }
                    camera.startPreview();
                } catch (IOException e) {
                    camera.startPreview();
                    if(error!=null){
                        JSONObject jsonObject =  CommonUtils.getJsonMessage(CommonUtils.ERROR_CODE,e.getMessage(),null);
                        error.invoke(jsonObject);
                    }
                }
            }
        });

    }
    @UniJSMethod(uiThread = false)
    public void startPreview(){
        UniLogUtils.i(TAG,"surfaceCreated is startPreview");
        // Does nothing when no camera is open.
        if(camera!=null)
            camera.startPreview();
    }
    @UniJSMethod(uiThread = false)
    public void stopPreview(){
        // Stopping keeps the camera held; only surfaceDestroyed releases it.
        if(camera!=null)
            camera.stopPreview();
    }
}
