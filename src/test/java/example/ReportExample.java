package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.tencent.thumbplayer.tcmedia.tplayer.a.b.ReportInfo;
import com.tencent.thumbplayer.tcmedia.tplayer.a.j;
import com.tencent.thumbplayer.tcmedia.utils.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Example for the report fields: fills a report for the app's context and prints it, then moves the
 * device to Wi-Fi and prints the refreshed network type.
 * Run: mvn -q test -Dtest=ReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReportExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Called before the fields are made, as in ReportFieldsTest.
        i.a().a(app);
        j fields = new j(app);
        ReportInfo report = new ReportInfo();
        fields.a(report);
        System.out.println("report: " + JSON.toJSONString(report));
        switchNetwork(app, ConnectivityManager.TYPE_WIFI, 0);
        // Refreshes the network type in d after the switch to Wi-Fi.
        fields.b(report);
        System.out.println("network type after the change: " + report.d);
    }

    /** Makes a network of that type the active one and sends the broadcast Android sends on a change. */
    public static void switchNetwork(Context context, int type, int subtype) {
        // Marked connected and available. The subtype is 0 for Wi-Fi and a TelephonyManager
        // network type for mobile.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
        // Receivers of CONNECTIVITY_ACTION get the broadcast only once the main looper is idled.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
