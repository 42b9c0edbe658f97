/*
 * Stand-in for the Corona engine's CoronaActivity, which no registry serves: while it lives it is
 * the current CoronaActivity of CoronaEnvironment.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

public class CoronaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CoronaEnvironment.setApplicationContext(getApplicationContext());
        CoronaEnvironment.setCoronaActivity(this);
    }

    @Override
    protected void onDestroy() {
        if (CoronaEnvironment.getCoronaActivity() == this) {
            CoronaEnvironment.setCoronaActivity(null);
        }
        super.onDestroy();
    }
}
