// Stand-in for the Crashlytics kit of the outside crash-reporting service: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
