// Stand-in for the uni-app host SDK (a host program, not served here): only the members this project calls.
package io.dcloud.feature.uniapp.ui.component;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UniComponentProp {
    String name();
}
