// Stand-in for the Crashlytics kit (the crash reporting service is not served).
package com.crashlytics.android;

public class Crashlytics {
}
