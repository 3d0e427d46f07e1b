package com.tencent.thumbplayer.tcmedia.tplayer.a;

import android.content.Context;

import com.tencent.thumbplayer.tcmedia.api.TPCommonEnum;
import com.tencent.thumbplayer.tcmedia.api.capability.TPCapability;
import com.tencent.thumbplayer.tcmedia.config.TPPlayerConfig;
import com.tencent.thumbplayer.tcmedia.core.common.TPSystemInfo;
import com.tencent.thumbplayer.tcmedia.tplayer.a.b.ReportInfo;
import com.tencent.thumbplayer.tcmedia.utils.h;
import com.tencent.thumbplayer.tcmedia.utils.i;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with i.a() on construction, so every instance stays reachable from that
 * registry and receives a(int,int,int,int) calls.
 */
public class j implements i.b {
  private Context context;
  private static final String OS_VERSION = String.format("android %s", TPSystemInfo.getOsVersion());
  private static final Map<Integer, Integer> c;
  private static final Map<Integer, Integer> DRM_FLAGS;
  
  public j(Context context) {
    this.context = context;
    i.a().a(this);
  }
  
  /**
   * ORs the DRM_FLAGS mapping of every DRM type TPCapability reports; an unmapped type yields -1,
   * which sets every bit of the result.
   */
  private int drmFlags() {
    int flags = 0;
    int[] drmTypes = TPCapability.getDRMCapabilities();
    int k = 0;
    while (k < drmTypes.length) {
      flags |= a(drmTypes[k]);
      k++;
    } 
    return flags;
  }
  
  /**
   * Looks up a DRM type in DRM_FLAGS; any type absent from the map returns -1 rather than
   * throwing.
   */
  public static int a(@TPCommonEnum.TP_DRM_TYPE int drmType) {
    Integer flag = DRM_FLAGS.get(drmType);
    return (flag == null) ? -1 : flag;
  }
  
  /**
   * Same lookup against c; keys outside 0..3 return -1.
   */
  public static int b(int paramInt) {
    Integer integer = c.get(paramInt);
    return (integer == null) ? -1 : integer;
  }
  
  public void b(ReportInfo reportInfo) {
    reportInfo.d(h.a(this.context));
  }
  
  /**
   * Fills the common report fields; the last field is the DRM flag word from drmFlags(), computed
   * fresh on each call.
   */
  public void a(ReportInfo reportInfo) {
    reportInfo.b(TPPlayerConfig.getGuid());
    reportInfo.b(0);
    reportInfo.c(0);
    reportInfo.d(h.a(this.context));
    reportInfo.c(TPSystemInfo.getDeviceName());
    reportInfo.d(OS_VERSION);
    reportInfo.e(this.context.getPackageName());
    reportInfo.g(TPPlayerConfig.getAppVersionName(this.context));
    reportInfo.h("1.0.0");
    reportInfo.f("2.32.0.448");
    reportInfo.m(TPPlayerConfig.getPlatform());
    reportInfo.a(0);
    reportInfo.n(drmFlags());
  }
  
  @Override
  public void a(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Any callback from i refreshes h's state for this context, whatever the four arguments are.
    h.b(this.context);
  }
  
  static {
    c = new HashMap<Integer, Integer>();
    c.put(0, -1);
    c.put(1, 0);
    c.put(2, 3);
    c.put(3, 3);
    DRM_FLAGS = new HashMap<Integer, Integer>();
    DRM_FLAGS.put(-1, -1);
    DRM_FLAGS.put(0, 32);
    DRM_FLAGS.put(2, 4);
  }
}
