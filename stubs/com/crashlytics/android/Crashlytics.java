/*
 * Stand-in for the crash-reporting service's kit. No service is reached.
 */
package com.crashlytics.android;

public class Crashlytics {
}
