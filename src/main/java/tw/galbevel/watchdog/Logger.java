/*
 * Logs formatted errors under the tag "Logger"; debug calls do nothing.
 */
package tw.galbevel.watchdog;

public class Logger {

    public static void e(String format, Object... args) {
        android.util.Log.e("Logger", String.format(format, args));
    }

    public static void d(String format, Object... args) {
    }
}
