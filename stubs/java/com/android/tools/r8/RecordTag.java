/*
 * Stand-in for R8's RecordTag, the base class that R8 gives desugared records. The build tool
 * makes it; no package serves it, so this plain class takes its place.
 */
package com.android.tools.r8;

public abstract class RecordTag {
}
