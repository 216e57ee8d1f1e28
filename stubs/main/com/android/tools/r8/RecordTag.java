// Stand-in for R8's record base type (a build-tool type, not served): a declaration only.
package com.android.tools.r8;

public abstract class RecordTag {
}
