package com.sellelio.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;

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

    private TikCameraComponent call(String method, Object... args) throws Exception {
        return (TikCameraComponent) host.call(new JSONObject().fluentPut("class", TikCameraComponent.class.getName())
                .fluentPut("props", new JSONObject().fluentPut("width", 720)).fluentPut("method", method).fluentPut("args", args));
    }

    @Test
    public void grantedCameraPreviewsAndTakesJpegPhoto() throws Exception {
        TikCameraComponent component = call("startPreview");
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(720, component.getHostView().getMinimumWidth());
        Camera camera = ReflectionHelpers.getField(component, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        call("stopPreview");
        assertFalse(shadowOf(camera).isPreviewing());

        File photo = new File(folder.getRoot(), "dcim/photo.jpg");
        call("takePhoto", JSONObject.parseObject("{quality:70}").fluentPut("fileName", photo.getPath()));
        JSONObject answer = (JSONObject) host.answers.get("takePhoto#0");
        assertEquals(1, answer.getIntValue("code"));
        assertEquals(photo.getAbsolutePath(), answer.getJSONObject("data").getString("file"));
        BufferedImage image = ImageIO.read(photo);
        assertEquals(ShadowJpegCamera.FRAME_WIDTH, image.getWidth());
        assertEquals(ShadowJpegCamera.FRAME_HEIGHT, image.getHeight());
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void takePhotoWithoutCameraDoesNothing() throws Exception {
        TikCameraComponent component = new TikCameraComponent(host.instance, null, null);
        component.createView();
        File photo = new File(folder.getRoot(), "photo.jpg");
        component.takePhoto(JSONObject.parseObject("{quality:70}").fluentPut("fileName", photo.getPath()),
                data -> host.answers.put("takePhoto#0", data), data -> host.answers.put("takePhoto#1", data));
        assertFalse(photo.exists());
        assertTrue(host.answers.isEmpty());
    }
}
