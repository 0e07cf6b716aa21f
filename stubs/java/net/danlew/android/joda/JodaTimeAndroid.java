// Stand-in for joda-time-android's JodaTimeAndroid (its AAR needs its own raw resources): init only;
// the served joda-time jar carries its own time zone data, so there is nothing to register.
package net.danlew.android.joda;

import android.content.Context;

public final class JodaTimeAndroid {

    private JodaTimeAndroid() {
    }

    public static void init(Context context) {
    }
}
