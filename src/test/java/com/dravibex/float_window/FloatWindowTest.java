/*
 * Drives the floating-window plugin through a test host under Robolectric. Each test sends a JSON
 * call that names a class, a method and arguments. It then checks the overlays, toasts, launched
 * screens, running services and answers that the host records. Overlay permission is granted
 * before each test, and host.stopAll runs after each one.
 */
package com.dravibex.float_window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONObject;

import example.ExampleHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {
    private static final String IMAGE = "examples/float.png";
    private final ExampleHost host = new ExampleHost();

    @Before
    public void setUp() {
        host.start();
        // Granted by default, so only the test that revokes it expects the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    private void enable(boolean condition, String options) throws Exception {
        // The flag goes first in args and the parsed options object second.
        host.call(JSONObject.parseObject("{\"class\":\"com.dravibex.float_window.FloatWindow\",\"method\":\"enableFloatWindow\"}")
                .fluentPut("args", new Object[]{condition, JSONObject.parseObject(options)}));
    }

    private static WindowManager.LayoutParams params(View window) {
        // Overlay views carry WindowManager.LayoutParams, which hold the size and position checked
        // below; for any other view the cast throws.
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void imageShownAsOverlayOfRequestedSizeAndPlaceUntilDisabled() throws Exception {
        enable(true, "{image:'" + IMAGE + "',width:160,height:120,x:40,y:300}");
        // Answers are keyed by method name, '#' and callback index; index 0 received "ok".
        assertEquals("ok", host.answers.get("enableFloatWindow#0"));
        assertEquals(1, host.overlays().size());
        WindowManager.LayoutParams window = params(host.overlays().get(0));
        assertEquals(160, window.width);
        assertEquals(120, window.height);
        assertEquals(40, window.x);
        assertEquals(300, window.y);

        // Disabling with empty options must remove the overlay and leave the image service no
        // longer running.
        enable(false, "{}");
        assertTrue(host.overlays().isEmpty());
        assertFalse(host.services.containsKey(FloatImageService.class));
    }

    @Test
    public void withoutOverlayPermissionThePermissionScreenOpens() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        enable(true, "{image:'" + IMAGE + "',width:160,height:120,x:40,y:300}");
        // Without permission, the overlay-permission settings screen opens for the app's package
        // and no window is added.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, host.screens.get(0).getAction());
        assertEquals("package:com.sellelio.plugins", host.screens.get(0).getDataString());
        assertTrue(host.overlays().isEmpty());
    }

    @Test
    public void missingImageOrSecondStartAddsNoWindow() throws Exception {
        enable(true, "{image:'examples/none.png',width:160,height:120,x:40,y:300}");
        // An image path that does not exist gives the first toast and no window.
        assertEquals("文件不存在！", host.toasts.get(0));
        assertTrue(host.overlays().isEmpty());

        enable(true, "{image:'" + IMAGE + "',width:160,height:120,x:40,y:300}");
        enable(true, "{image:'" + IMAGE + "',width:80,height:60,x:0,y:0}");
        // A second enable with a different size is refused with a toast, and only the window from
        // the first enable remains.
        assertEquals("悬浮已经打开了！", host.toasts.get(1));
        assertEquals(1, host.overlays().size());
    }

    @Test
    public void missingOptionReachesFail() throws Exception {
        enable(true, "{image:'" + IMAGE + "',height:120,x:40,y:300}");
        // Without a width, the failure answer at index 1 carries NullPointerException text, and no
        // success answer is recorded.
        assertTrue(String.valueOf(host.answers.get("enableFloatWindow#1")).contains("NullPointerException"));
        assertFalse(host.answers.containsKey("enableFloatWindow#0"));
    }

    @Test
    public void showToastShowsAndAnswersTheText() throws Exception {
        host.call(JSONObject.parseObject("{class:'com.dravibex.float_window.FloatWindow',method:'showToast',args:['hello']}"));
        assertEquals("hello", host.toasts.get(0));
        assertEquals("hello", host.answers.get("showToast#0"));
    }

    @Test
    public void buttonOverlayMovesWhenDraggedAndServiceStops() throws Exception {
        host.call(JSONObject.parseObject("{class:'com.dravibex.float_window.FloatButtonService'}"));
        View button = host.overlays().get(0);
        assertEquals(Color.GREEN, ((ColorDrawable) button.getBackground()).getColor());
        long now = SystemClock.uptimeMillis();
        // The drag moves 30 right and 50 down, from (10,10) to (40,60). Landing at 330 and 350
        // means the button started at 300, 300.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));
        assertEquals(330, params(button).x);
        assertEquals(350, params(button).y);
        // Starting the service again while it runs must not add a second button.
        host.activity.startService(new Intent(host.activity, FloatButtonService.class));
        host.settle();
        assertEquals(1, host.overlays().size());

        host.call(JSONObject.parseObject("{class:'com.dravibex.float_window.FloatButtonService',method:'stopService'}"));
        assertFalse(host.services.containsKey(FloatButtonService.class));
        assertTrue(host.overlays().isEmpty());
    }
}
