/*
 * Stand-in for the Corona engine's CoronaEnvironment, which no registry serves: the application
 * context of the running Corona runtime and the current CoronaActivity, if any.
 */
package com.ansca.corona;

import android.content.Context;

public final class CoronaEnvironment {
    private static Context applicationContext;
    private static CoronaActivity coronaActivity;

    private CoronaEnvironment() {
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static CoronaActivity getCoronaActivity() {
        return coronaActivity;
    }

    static void setApplicationContext(Context context) {
        applicationContext = context;
    }

    static void setCoronaActivity(CoronaActivity activity) {
        coronaActivity = activity;
    }
}
