// Stand-in for the uni-app host SDK (a host program, not served here): only the members this project calls.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
