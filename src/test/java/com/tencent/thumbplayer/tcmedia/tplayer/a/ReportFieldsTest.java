/*
 * Checks the report fields that j writes into a ReportInfo under Robolectric, with Wi-Fi made the
 * active network before each test. The tests cover the common fields and the DRM bits taken from
 * the schemes MediaDrm reports as supported. They also cover a network change delivered through
 * the broadcast that ReportExample.switchNetwork sends, and the two static lookups of j.
 */
package com.tencent.thumbplayer.tcmedia.tplayer.a;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.media.MediaDrm;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.tencent.thumbplayer.tcmedia.api.TPCommonEnum;
import com.tencent.thumbplayer.tcmedia.config.TPPlayerConfig;
import com.tencent.thumbplayer.tcmedia.tplayer.a.b.ReportInfo;
import com.tencent.thumbplayer.tcmedia.utils.h;
import com.tencent.thumbplayer.tcmedia.utils.i;

import example.ReportExample;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ReportFieldsTest {
    private static final UUID WIDEVINE = UUID.fromString("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
    private static final UUID CLEARKEY = UUID.fromString("e2719d58-a985-b3c9-781a-b030af78d30e");
    private Application app;

    /** A device whose MediaDrm supports Widevine and ClearKey. */
    @Implements(MediaDrm.class)
    public static class ShadowDrmDevice {
        @Implementation
        protected static boolean isCryptoSchemeSupported(UUID uuid) {
            // Only these two UUIDs are reported as supported; every other scheme is not.
            return uuid.equals(WIDEVINE) || uuid.equals(CLEARKEY);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ReportExample.switchNetwork(app, ConnectivityManager.TYPE_WIFI, 0);
        h.b(app);
    }

    @Test
    public void reportCommonFieldsAreFilled() {
        ReportInfo report = new ReportInfo();
        new j(app).a(report);
        assertEquals(TPPlayerConfig.getGuid(), report.bS);
        assertEquals(32, report.bS.length());
        // Wi-Fi, made active in setUp, is expected as network type 1.
        assertEquals(1, report.d);
        assertEquals(Build.MODEL, report.cS);
        assertEquals("android " + Build.VERSION.RELEASE, report.dS);
        assertEquals("com.sellelio.plugins", report.eS);
        assertEquals("2.32.0.448", report.fS);
        assertEquals("1.0.0", report.hS);
        assertEquals(TPPlayerConfig.getPlatform(), report.m);
        // Without the DRM shadow, no scheme is expected to be supported, so no bit is set.
        assertEquals(0, report.n);
    }

    @Test
    @Config(shadows = ShadowDrmDevice.class)
    public void drmFlagsComeFromWhatTheDeviceSupports() {
        ReportInfo report = new ReportInfo();
        new j(app).a(report);
        // Widevine gives bit 32 and ClearKey gives bit 4, the same values j.a returns for them, so
        // the expected value is 32 | 4 = 36.
        assertEquals(32 | 4, report.n);
    }

    @Test
    public void networkChangeRefreshesTheNetworkType() {
        i.a().a(app);
        j fields = new j(app);
        ReportInfo report = new ReportInfo();
        // The network changes after fields is built, so the test expects b to report the new
        // network, with LTE mobile given as 2 rather than the Wi-Fi value of 1.
        ReportExample.switchNetwork(app, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        fields.b(report);
        assertEquals(2, report.d);
    }

    @Test
    public void staticMapsAnswerKnownKeysAndMinusOneElse() {
        assertEquals(32, j.a(TPCommonEnum.TP_DRM_TYPE_WIDEVINE));
        assertEquals(4, j.a(TPCommonEnum.TP_DRM_TYPE_CLEARKEY));
        assertEquals(-1, j.a(TPCommonEnum.TP_DRM_TYPE_UNKNOWN));
        assertEquals(-1, j.a(1));
        assertEquals(0, j.b(1));
        assertEquals(3, j.b(2));
        assertEquals(-1, j.b(0));
        assertEquals(-1, j.b(4));
    }
}
