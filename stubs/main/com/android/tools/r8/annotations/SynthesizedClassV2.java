// Stand-in for R8's synthesized-class marker (a build-tool type, not served): a declaration only.
package com.android.tools.r8.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface SynthesizedClassV2 {
    int kind();

    String versionHash();

    int apiLevel();
}
