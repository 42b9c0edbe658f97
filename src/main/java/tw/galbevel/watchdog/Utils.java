/*
 * Static helpers for sending a named event with key/value pairs to a Corona view, sleeping with
 * interruption ignored, and reading the clock in whole seconds.
 */
package tw.galbevel.watchdog;

import android.support.v4.util.Pair;

import com.ansca.corona.CoronaView;

import java.util.Calendar;
import java.util.Hashtable;

public class Utils {

    public static void sendToCorona(CoronaView view, String eventName, Pair... parameters) {
        if (view != null) {
            try {
                // A pair whose first value is "name" overwrites the event name; a null key or
                // value makes Hashtable throw, which is caught and logged.
                Hashtable<Object, Object> event = new Hashtable<>();
                event.put("name", eventName);
                if (parameters != null) {
                    for (Pair p : parameters) {
                        event.put(p.first, p.second);
                    }
                }
                view.sendEvent(event);
            } catch (Exception e) {
                Logger.e("%s", e.getMessage());
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            //ignore
        }
    }

    public static int getTime() {
        // Epoch milliseconds divided by 1000, then cast to int: 1,700,000,000,123 ms becomes
        // 1,700,000,000.
        return (int) (Calendar.getInstance().getTimeInMillis() / 1000);
    }
}
