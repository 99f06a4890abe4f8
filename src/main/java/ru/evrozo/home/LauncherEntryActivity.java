/*
 * Adds nothing to MainActivity, so the same code runs under a second activity name.
 */
package ru.evrozo.home;

public final class LauncherEntryActivity extends MainActivity {}
