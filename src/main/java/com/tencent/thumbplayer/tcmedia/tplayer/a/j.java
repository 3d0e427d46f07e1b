package com.tencent.thumbplayer.tcmedia.tplayer.a;

import android.content.Context;

import com.tencent.thumbplayer.tcmedia.api.TPCommonEnum;
import com.tencent.thumbplayer.tcmedia.api.capability.TPCapability;
import com.tencent.thumbplayer.tcmedia.config.TPPlayerConfig;
import com.tencent.thumbplayer.tcmedia.core.common.TPSystemInfo;
import com.tencent.thumbplayer.tcmedia.tplayer.a.b.a_2;
import com.tencent.thumbplayer.tcmedia.utils.h;
import com.tencent.thumbplayer.tcmedia.utils.i;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with i.a() on construction, so every instance stays reachable from that
 * registry and receives a(int,int,int,int) calls.
 */
public class j implements i.b {
  private Context b;
  private static final String a = String.format("android %s", TPSystemInfo.getOsVersion());
  private static final Map<Integer, Integer> c;
  private static final Map<Integer, Integer> d;
  
  public j(Context paramContext) {
    b = paramContext;
    i.a().a(this);
  }
  
  /**
   * ORs the d-mapping of every DRM type TPCapability reports; an unmapped type yields -1, which
   * sets every bit of the result.
   */
  private int a() {
    int flags = 0;
    int[] arrayOfInt = TPCapability.getDRMCapabilities();
    int m = arrayOfInt.length;
    int k = 0;
    while (k < m) {
      flags |= a(arrayOfInt[k]);
      k++;
    } 
    return flags;
  }
  
  /**
   * Looks up a DRM type in d; any type absent from the map returns -1 rather than throwing.
   */
  public static int a(@TPCommonEnum.TP_DRM_TYPE int paramInt) {
    Integer integer = d.get(Integer.valueOf(paramInt));
    return (integer == null) ? -1 : integer.intValue();
  }
  
  /**
   * Same lookup against c; keys outside 0..3 return -1.
   */
  public static int b(int paramInt) {
    Integer integer = c.get(Integer.valueOf(paramInt));
    return (integer == null) ? -1 : integer.intValue();
  }
  
  public void b(a_2 paramReportInfo) {
    paramReportInfo.d(h.a(this.b));
  }
  
  /**
   * Fills the common report fields; the last field is the DRM flag word from a(), computed fresh
   * on each call.
   */
  public void a(a_2 paramReportInfo) {
    paramReportInfo.b(TPPlayerConfig.getGuid());
    paramReportInfo.b(0);
    paramReportInfo.c(0);
    paramReportInfo.d(h.a(this.b));
    paramReportInfo.c(TPSystemInfo.getDeviceName());
    paramReportInfo.d(a);
    paramReportInfo.e(this.b.getPackageName());
    paramReportInfo.g(TPPlayerConfig.getAppVersionName(this.b));
    paramReportInfo.h("1.0.0");
    paramReportInfo.f("2.32.0.448");
    paramReportInfo.m(TPPlayerConfig.getPlatform());
    paramReportInfo.a(0);
    paramReportInfo.n(a());
  }
  
  @Override
  public void a(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Any callback from i refreshes h's state for this context, whatever the four arguments are.
    h.b(this.b);
  }
  
  static {
    c = new HashMap<Integer, Integer>();
    c.put(Integer.valueOf(0), Integer.valueOf(-1));
    c.put(Integer.valueOf(1), Integer.valueOf(0));
    c.put(Integer.valueOf(2), Integer.valueOf(3));
    c.put(Integer.valueOf(3), Integer.valueOf(3));
    d = new HashMap<Integer, Integer>();
    d.put(Integer.valueOf(-1), Integer.valueOf(-1));
    d.put(Integer.valueOf(0), Integer.valueOf(32));
    d.put(Integer.valueOf(2), Integer.valueOf(4));
  }
}
