/*
 * run calls start and then passes each calls-file entry to call. call builds or reuses a target
 * and invokes one method on it, and settle then plays Android's part and prints the results. Built
 * modules and components stay in made, running services stay in services, and later entries for
 * the same class reuse them, so state carries across entries. start must run before call or
 * settle, because both use activity. answers, toasts, screens and the overlays list are public so
 * that other code driving this host through start, call and stopAll can read what happened.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example host: does the uni-app host's part for this project's modules and component, and the
 * part of Android that Robolectric leaves out, printing what the callbacks get and what a person
 * would see. Run: mvn -q test -Dtest=ExampleHost -Dcalls=FILE [-Dgps=LAT,LNG] [-Doverlay=true]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** The last value each callback got, by "method#n" (n counts the method's callbacks from 0). */
    public final Map<String, Object> answers = new LinkedHashMap<>();
    /**
     * Texts of every toast shown so far, in order; settle appends only those beyond the current
     * size.
     */
    public final List<String> toasts = new ArrayList<>();
    /**
     * Intents of the activities started, in order.
     */
    public final List<Intent> screens = new ArrayList<>();
    /**
     * Running services by class; settle creates them from started-service intents, and stop
     * removes them.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Modules and components built so far, one per class.
     */
    private final Map<Class<?>, Object> made = new HashMap<>();
    public Activity activity;
    public UniSDKInstance instance;
    /** A fix the GPS delivers after each call. */
    public Location gpsFix;
    /**
     * The component made in the current call; the next settle gives it any permission result and
     * then clears it.
     */
    private UniComponent<?> asking;
    /**
     * Kept because getLastRequestedPermission keeps returning the same request, which would
     * otherwise be granted again in every settle.
     */
    private ShadowActivity.PermissionsRequest lastRequest;
    /**
     * Start id for onStartCommand, counting up from 1 across all services.
     */
    private int starts;

    @Test
    public void run() throws Exception {
        start();
        // Boolean.getBoolean reads the system property "overlay", which is false unless it is
        // "true".
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
        String gps = System.getProperty("gps");
        if (gps != null) {
            gpsFix = new Location(LocationManager.GPS_PROVIDER);
            // A value such as "31.2,121.5" gives latitude 31.2 and longitude 121.5.
            gpsFix.setLatitude(Double.parseDouble(gps.split(",")[0]));
            gpsFix.setLongitude(Double.parseDouble(gps.split(",")[1]));
        }
        // The calls file is a JSON array handled in order; an entry that is not an object throws
        // ClassCastException.
        for (Object entry : JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))))) {
            call((JSONObject) entry);
        }
    }

    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(activity);
    }

    /** One calls-file entry: {"class", optional "method" and "args", and "props" for a component}. */
    public Object call(JSONObject entry) throws Exception {
        Class<?> cls = Class.forName(entry.getString("class"));
        // A service class that is not running is started through the activity, and settle then
        // creates it, so the lookup below finds it in services.
        if (Service.class.isAssignableFrom(cls) && !services.containsKey(cls)) {
            activity.startService(new Intent(activity, cls));
            settle();
        }
        Object target = services.containsKey(cls) ? services.get(cls).get() : made.get(cls);
        if (target == null) {
            // "props" is used only when the target is first made; later entries for the same class
            // reuse it and ignore their props.
            made.put(cls, target = make(cls, entry.getJSONObject("props")));
            settle();
        }
        if (entry.containsKey("method")) {
            // Printed before the invoke, so the output shows each call ahead of the callbacks it
            // causes.
            System.out.println("> " + cls.getSimpleName() + "." + entry.getString("method") + " " + entry.getJSONArray("args"));
            invoke(target, entry.getString("method"), entry.getJSONArray("args"));
            settle();
        }
        return target;
    }

    private Object make(Class<?> cls, JSONObject props) throws Exception {
        if (UniComponent.class.isAssignableFrom(cls)) {
            // The component needs a public three-argument constructor, which is given a null
            // parent and null data; any other constructor shape throws NoSuchMethodException.
            UniComponent<?> component = (UniComponent<?>) cls.getConstructor(UniSDKInstance.class, AbsVContainer.class,
                    AbsComponentData.class).newInstance(instance, null, null);
            // The view is created and set as content before any prop setter runs, so setters can
            // use the host view.
            activity.setContentView(component.createView());
            for (Method m : cls.getMethods()) {
                UniComponentProp prop = m.getAnnotation(UniComponentProp.class);
                if (prop != null && props != null && props.containsKey(prop.name())) {
                    // A prop is set only if the entry names it; the JSON value is converted by
                    // fastjson to the setter's first parameter type.
                    m.invoke(component, TypeUtils.cast(props.get(prop.name()), m.getParameterTypes()[0], null));
                }
            }
            asking = component;
            return component;
        }
        // A module needs a public no-argument constructor, and both instance fields get the same
        // instance.
        UniModule module = (UniModule) cls.getConstructor().newInstance();
        module.mUniSDKInstance = instance;
        module.mWXSDKInstance = instance;
        return module;
    }

    private void invoke(Object target, String name, JSONArray args) throws Exception {
        args = args == null ? new JSONArray() : args;
        // Overloads are tried in getMethods order, and the first one whose non-callback parameters
        // take exactly all the args is invoked.
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            int plain = 0, callbacks = 0;
            // Example: for m(String, UniJSCallback, int, UniJSCallback) and args ["a", 3], the
            // callbacks are labelled m#0 and m#1 and plain ends at 2, which equals the size, so m
            // is invoked. With three args, plain ends at 2 and m is skipped. With one arg, plain
            // becomes -1 and m is skipped.
            for (int k = 0; k < types.length; k++) {
                if (types[k] == UniJSCallback.class) {
                    String label = name + "#" + callbacks++;
                    values[k] = (UniJSCallback) value -> answer(label, value);
                } else if (plain < args.size()) {
                    values[k] = TypeUtils.cast(args.get(plain++), types[k], null);
                } else {
                    plain = -1;
                    break;
                }
            }
            if (plain == args.size()) {
                m.invoke(target, values);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Synchronized because callbacks may arrive off the test thread. A later value for the same
     * label replaces the earlier one but keeps its first position in the LinkedHashMap.
     */
    private synchronized void answer(String label, Object value) {
        answers.put(label, value);
        System.out.println("callback " + label + ": " + JSON.toJSONString(value));
    }

    /** Does what Android would do after a call, and prints what a person would see. */
    public void settle() throws Exception {
        // Runs the work the call posted to the main looper before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Application app = activity.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!services.containsKey(cls)) {
                // A service is built and created once; later start intents for it only run
                // startCommand again.
                services.put(cls, Robolectric.buildService(cls, intent).create());
            }
            services.get(cls).withIntent(intent).startCommand(0, ++starts);
            System.out.println("service started: " + cls.getSimpleName());
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; ) {
            stop(Class.forName(intent.getComponent().getClassName()));
        }
        // Iterates over a copy because stop removes entries from services.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(cls).get()).isStoppedBySelf()) {
                stop(cls);
            }
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            screens.add(intent);
            System.out.println("screen opened: " + intent.getAction() + " " + intent.getData());
            // Opening the overlay-permission screen counts as the user granting it.
            if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction())) {
                ShadowSettings.setCanDrawOverlays(true);
                System.out.println("overlay permission granted");
            }
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != lastRequest) {
            lastRequest = request;
            shadowApp.grantPermissions(request.requestedPermissions);
            System.out.println("permissions granted: " + String.join(",", request.requestedPermissions));
            if (asking != null) {
                // The array of zeros is PERMISSION_GRANTED for every permission.
                asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        new int[request.requestedPermissions.length]);
            }
        }
        // Cleared even when no request came, so only a component made in the same call gets the
        // result.
        asking = null;
        if (gpsFix != null) {
            // The time and elapsed-realtime stamps are refreshed on each settle, so the repeated
            // fix looks current.
            gpsFix.setTime(System.currentTimeMillis());
            gpsFix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gpsFix);
        }
        // Idles again so that work caused by the permission result and the location fix runs
        // before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();
        List<Toast> shown = shadowApp.getShownToasts();
        for (int k = toasts.size(); k < shown.size(); k++) {
            // The toast's text is read from a field of its Robolectric shadow by reflection.
            toasts.add(ReflectionHelpers.getField(Shadow.extract(shown.get(k)), "text"));
            System.out.println("toast: " + toasts.get(k));
        }
        for (View view : overlays()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.printf("overlay window: %s %dx%d at %d,%d%n", view.getClass().getSimpleName(), lp.width, lp.height, lp.x, lp.y);
        }
    }

    private void stop(Class<?> cls) {
        if (services.containsKey(cls)) {
            // destroy on the controller runs the service's onDestroy.
            services.remove(cls).destroy();
            System.out.println("service stopped: " + cls.getSimpleName());
        }
    }

    /** Stops every service still running, as Android does when the app goes. */
    public void stopAll() {
        // Iterates over a copy because stop removes entries from services.
        new ArrayList<>(services.keySet()).forEach(this::stop);
    }

    /** The windows added over other apps. */
    public List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(activity.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            // Only windows of TYPE_APPLICATION_OVERLAY count; the activity's own windows are left
            // out.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
