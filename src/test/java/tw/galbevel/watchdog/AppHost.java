package tw.galbevel.watchdog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

import com.ansca.corona.CoronaView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tw.galbevel.watchdog.fragement.CoronaFragment;
import tw.galbevel.watchdog.fragement.UpdateFragment;
import tw.galbevel.watchdog.service.BLEService;

/**
 * Robolectric as the app's host: binds BLEService as the system would, launches MainActivity up to
 * the Corona screen, and talks to it from the Lua side through the CoronaView stand-in.
 */
public final class AppHost {
    MainActivity activity;
    BLEService service;
    CoronaView corona;

    /** Bluetooth on, location allowed, an empty update index, then the Corona screen. */
    static AppHost start() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("[]"));
            server.start();
            return launch(server.url("/updateinfo.json").toString()).toCorona();
        }
    }

    /** MainActivity launched as the launcher starts it, with BLEService bound as the system would. */
    static AppHost launch(String indexUrl) {
        // a new process: no receivers of an earlier test's app linger in this singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppHost host = new AppHost();
        host.service = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BLEService.class),
                host.service.onBind(new Intent()));
        System.setProperty(UpdateFragment.UPDATE_URL_PROPERTY, indexUrl);
        host.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return host;
    }

    /** Waits for the update screen to hand over to the Corona screen. */
    AppHost toCorona() {
        waitFor(() -> screen() instanceof CoronaFragment, 20000);
        corona = screen().getView().findViewById(R.id.view_outer);
        idleFor(0); // BLEService's binding reaches the fragment
        return this;
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** An event from the Lua side: {name, message = {mode, text}}; returns the listener's answer. */
    Object lua(String mode, Object text) {
        Hashtable<Object, Object> message = new Hashtable<>();
        message.put("mode", mode);
        if (text != null) {
            message.put("text", text);
        }
        Hashtable<Object, Object> event = new Hashtable<>();
        event.put("name", "pauseEvent");
        event.put("message", message);
        return corona.dispatchLuaEvent(event);
    }

    /** The kt values of the pauseEvents with this mode that the Lua side has received. */
    List<String> events(String mode) {
        List<String> kts = new ArrayList<>();
        for (Hashtable<Object, Object> event : corona.getSentEvents()) {
            if ("pauseEvent".equals(event.get("name")) && mode.equals(event.get("mode"))) {
                kts.add((String) event.get("kt"));
            }
        }
        return kts;
    }

    /** Runs the main looper, its clock keeping pace with real time, until the condition holds. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
