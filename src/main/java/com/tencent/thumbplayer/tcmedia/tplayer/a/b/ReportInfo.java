package com.tencent.thumbplayer.tcmedia.tplayer.a.b;

/**
 * The common fields of a player report; each setter keeps its value in the field of its name and
 * type (an int setter's in the letter, a String setter's in the letter with S).
 */
public class ReportInfo {
    /**
     * Every field stays 0 or null until its setter is called.
     */
    public int a, b, c, d, m, n;
    public String bS, cS, dS, eS, fS, gS, hS;

    public void a(int v) { a = v; }
    public void b(int v) { b = v; }
    public void b(String v) { bS = v; }
    public void c(int v) { c = v; }
    public void c(String v) { cS = v; }
    public void d(int v) { d = v; }
    public void d(String v) { dS = v; }
    public void e(String v) { eS = v; }
    public void f(String v) { fS = v; }
    public void g(String v) { gS = v; }
    public void h(String v) { hS = v; }
    public void m(int v) { m = v; }
    public void n(int v) { n = v; }
}
