/*
 * Reuses ImportActivity as it is, under its own class name.
 */
package com.garretro.takeandjam;

public final class LocalImportActivity extends ImportActivity {}
