/*
 * Tests the camera component both through the host and directly. It asks for storage and camera
 * permission, previews on a shadow camera and writes JPEG photos at the given path. It opens the
 * camera on surface creation or on a grant under its own request code, releasing any earlier
 * camera first. It answers an error when no camera is open.
 */
package com.sellelio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.alibaba.fastjson.JSONObject;

import example.ExampleHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowJpegCamera;

@RunWith(RobolectricTestRunner.class)
public class TikCameraComponentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
    }

    /**
     * Each call builds the component with width 720 in its props and returns the instance the host
     * made.
     */
    private TikCameraComponent call(String method, Object... args) throws Exception {
        return (TikCameraComponent) host.call(new JSONObject().fluentPut("class", TikCameraComponent.class.getName())
                .fluentPut("props", new JSONObject().fluentPut("width", 720)).fluentPut("method", method).fluentPut("args", args));
    }

    @Test
    public void grantedCameraPreviewsAndTakesJpegPhoto() throws Exception {
        TikCameraComponent component = call("startPreview");
        // Storage is requested before camera, in a single request.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        // The width prop becomes the host view's minimum width.
        assertEquals(720, component.getHostView().getMinimumWidth());
        // The private camera field is read by reflection to check its preview state.
        Camera camera = ReflectionHelpers.getField(component, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        call("stopPreview");
        assertFalse(shadowOf(camera).isPreviewing());

        File photo = new File(folder.getRoot(), "dcim/photo.jpg");
        // The test does not create the dcim subfolder, yet the photo is written there.
        call("takePhoto", JSONObject.parseObject("{quality:70}").fluentPut("fileName", photo.getPath()));
        JSONObject answer = (JSONObject) host.answers.get("takePhoto#0");
        assertEquals(1, answer.getIntValue("code"));
        assertEquals(photo.getAbsolutePath(), answer.getJSONObject("data").getString("file"));
        BufferedImage image = ImageIO.read(photo);
        // The saved image keeps the stub camera's frame size.
        assertEquals(ShadowJpegCamera.FRAME_WIDTH, image.getWidth());
        assertEquals(ShadowJpegCamera.FRAME_HEIGHT, image.getHeight());
        // Taking the photo leaves the preview running, though it was stopped above.
        assertTrue(shadowOf(camera).isPreviewing());

        File bare = new File("tik-photo.jpg");
        try {
            // A bare file name resolves against the working directory, and the finally block
            // removes the file.
            call("takePhoto", JSONObject.parseObject("{quality:70}").fluentPut("fileName", bare.getName()));
            answer = (JSONObject) host.answers.get("takePhoto#0");
            assertEquals(bare.getAbsolutePath(), answer.getJSONObject("data").getString("file"));
        } finally {
            bare.delete();
        }
    }

    @Test
    public void cameraOpensOnlyWhenGrantedAndIsReleasedBeforeReopening() throws Exception {
        TikCameraComponent component = new TikCameraComponent(host.instance, null, null);
        SurfaceHolder holder = component.createView().getHolder();
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Denied results leave the camera unopened.
        component.onRequestPermissionsResult(component.CAMERA_PERMISSION_REQUEST_CODE, asked, denied);
        assertNull(ReflectionHelpers.getField(component, "camera"));

        shadowOf(host.activity.getApplication()).grantPermissions(asked);
        // new int[2] is all zeros, which is PERMISSION_GRANTED, yet a grant under request code 300
        // is ignored.
        component.onRequestPermissionsResult(300, asked, new int[2]);
        assertNull(ReflectionHelpers.getField(component, "camera"));
        // With permission held, creating the surface opens the camera and starts the preview.
        component.surfaceCreated(holder);
        Camera first = ReflectionHelpers.getField(component, "camera");
        assertTrue(shadowOf(first).isPreviewing());

        // A grant under the component's own code releases the first camera and opens a second one.
        component.onRequestPermissionsResult(component.CAMERA_PERMISSION_REQUEST_CODE, asked, new int[2]);
        Camera second = ReflectionHelpers.getField(component, "camera");
        assertTrue(shadowOf(first).isReleased());
        // A surface change releases that camera too and leaves a fresh one previewing.
        component.surfaceChanged(holder, PixelFormat.RGB_565, 1920, 1080);
        assertTrue(shadowOf(second).isReleased());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(component, "camera")).isPreviewing());
    }

    @Test
    public void takePhotoWithoutCameraAnswersError() throws Exception {
        TikCameraComponent component = new TikCameraComponent(host.instance, null, null);
        component.createView();
        File photo = new File(folder.getRoot(), "photo.jpg");
        // Success is stored under takePhoto#0 and error under takePhoto#1.
        component.takePhoto(JSONObject.parseObject("{quality:70}").fluentPut("fileName", photo.getPath()),
                data -> host.answers.put("takePhoto#0", data), data -> host.answers.put("takePhoto#1", data));
        // With no surface created and no grant given, no camera exists, so no file is written and
        // only the error answer arrives.
        assertFalse(photo.exists());
        assertEquals("camera is not open!", ((JSONObject) host.answers.get("takePhoto#1")).getString("message"));
        assertFalse(host.answers.containsKey("takePhoto#0"));
    }
}
