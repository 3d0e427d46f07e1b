/*
 * Rotates image files and reports the device's GPS position for a uni-app page, through two
 * methods that run off the UI thread and reply with CommonUtils messages. Rotation decodes the
 * source file, turns the bitmap with a matrix and writes a new JPEG beside the source. Location
 * answers at once from the last known GPS fix, or else registers a listener that answers on the
 * first fix. When permission is missing or GPS is off, it returns without calling either callback.
 */
package com.sellelio.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.google.android.gms.location.FusedLocationProviderClient;

import io.dcloud.common.core.permission.PermissionControler;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;

public class ImageUtils extends UniModule {
    /**
     * Tags the location permission request; getLocation returns right after asking, so the page
     * must call it again once access is granted.
     */
    final int LOCATION_PERMISSION_REQUEST_CODE = 300;
    private final String TAG ="ImageUtils";
    @UniJSMethod(uiThread = false)
    public void rotateImage(JSONObject options, UniJSCallback successCallback, UniJSCallback errorCallback) {
        try {
            // A missing or non-numeric angle or quality makes the unboxing throw, and the catch
            // turns that into an error reply.
            String fileName = options.getString("fileName");
            int angle = options.getInteger("angle");
            int quality = options.getInteger("quality");
            File file = new File(fileName);
            if (!file.exists()) {
                errorCallback.invoke(CommonUtils.getJsonMessage(CommonUtils.ERROR_CODE, "file not found!", null));
                return;
            }
            Matrix matrix = new Matrix();
            // With createBitmap below, a 400x300 image turned 90 degrees comes out 300x400; other
            // angles enlarge the bitmap to the rotated bounds.
            matrix.postRotate(angle);
            String path = file.getParent();
            // decodeFile yields null for data it cannot decode; createBitmap then throws, and the
            // catch reports the message.
            Bitmap bitmap = BitmapFactory.decodeFile(fileName);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The output goes next to the source with a rotate_ prefix, so /sdcard/a.png becomes
            // /sdcard/rotate_a.png; an existing file of that name is overwritten.
            File newFile = new File(path, "rotate_" + file.getName());
            FileOutputStream fos = new FileOutputStream(newFile);
            // The output is always JPEG, whatever the source format; quality is the 0 to 100
            // compress setting.
            newBitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();
            // With no success callback the file is still written, but nothing is reported.
            if (successCallback != null) {
                JSONObject res = new JSONObject();
                res.put("file", newFile.getAbsolutePath());
                successCallback.invoke(CommonUtils.getJsonMessage(CommonUtils.SUCCESS_CODE, "image  rotate success!", res));
            }
        } catch (Exception e) {
            if (errorCallback != null) {
                errorCallback.invoke(CommonUtils.getJsonMessage(CommonUtils.ERROR_CODE, e.getMessage(), null));
            }
        }
    }
    private FusedLocationProviderClient providerClient;
    @UniJSMethod(uiThread = false)
    public void getLocation(JSONObject options, final UniJSCallback success, UniJSCallback errorCallback) {
        Context context = mUniSDKInstance.getContext();
        // Without fine-location permission it asks for fine and coarse access and returns without
        // invoking either callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionControler.requestPermissions((Activity) mUniSDKInstance.getContext(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
            return;
        }
        LocationManager locationManager = (LocationManager) mUniSDKInstance.getContext().
               getSystemService(Context.LOCATION_SERVICE);
        // With GPS turned off the user sees only a long toast, and neither callback runs.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(mUniSDKInstance.getContext(),"定位未开启！",Toast.LENGTH_LONG).show();
            return;
        }
        // Only the GPS provider is consulted, and a cached fix answers immediately without
        // starting updates.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if(location!=null){
            if(success!=null){
                // These are the same keys as the listener's reply below, so the page gets one
                // shape from either path.
                JSONObject res = new JSONObject();
                res.put("lat",location.getLatitude());
                res.put("lng", location.getLongitude());
                res.put("accuracy", location.getAccuracy());
                res.put("provider",location.getProvider());
                res.put("speed",location.getSpeed());
                res.put("altitude", location.getAltitude());
                res.put("bearing",location.getBearing());
                success.invoke(CommonUtils.getJsonMessage(CommonUtils.SUCCESS_CODE, "location success!", res));
            }
            return;
        }
        // Updates every 30 s or 500 m. The listener removes itself at the first fix, so success
        // is invoked once and GPS stops.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30000, 500.0f, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.i(TAG, String.format("lng = %.6f,lat=%.6f", location.getLongitude(), location.getLatitude()));
                locationManager.removeUpdates(this);
                if (success != null) {
                    JSONObject res = new JSONObject();
                    res.put("lat", location.getLatitude());
                    res.put("lng", location.getLongitude());
                    res.put("accuracy", location.getAccuracy());
                    res.put("provider", location.getProvider());
                    res.put("speed", location.getSpeed());
                    res.put("altitude", location.getAltitude());
                    res.put("bearing", location.getBearing());
                    JSONObject jsonObject = CommonUtils.getJsonMessage(CommonUtils.SUCCESS_CODE,"location success!",res);
                    success.invoke(jsonObject);
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // Status changes are only logged; the enable and disable handlers do nothing.
                Log.i(TAG, provider + "---" + status);
            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
    }
}
