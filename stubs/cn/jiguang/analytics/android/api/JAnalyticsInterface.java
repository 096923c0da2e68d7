// Stand-in for the JAnalytics Android client (cn.jiguang): nothing is reported here, so its set-up calls do nothing.
package cn.jiguang.analytics.android.api;

import android.content.Context;

public final class JAnalyticsInterface {
    private JAnalyticsInterface() {
    }

    public static void init(Context context) {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void setAnalyticsReportPeriod(Context context, int seconds) {
    }
}
