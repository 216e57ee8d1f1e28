// Stand-in for R8's lambda marker (a build-tool type, not served): a declaration only.
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface LambdaMethod {
    String holder();

    String method();

    String proto();
}
