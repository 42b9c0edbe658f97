/*
 * Launches the app against a MockWebServer index and checks the two screens in turn. While the
 * server holds its answer to the index request, the update screen shows "Check Update" and the app
 * has asked for fine location. Once the answer, an empty JSON array, is released, the host moves
 * to the Corona screen with the Lua app's folder.
 */
package tw.galbevel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.galbevel.watchdog.fragement.CoronaFragment;
import tw.galbevel.watchdog.fragement.UpdateFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The start, and the README's start command: prints what each screen shows. */
    @Test
    public void startShowsUpdateScreenThenCoronaScreen() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (MockWebServer server = new MockWebServer()) {
            // indexAsked opens when the index request arrives; answer holds the reply so the
            // update screen stays up while the test reads it.
            CountDownLatch indexAsked = new CountDownLatch(1);
            CountDownLatch answer = new CountDownLatch(1);
            server.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                    indexAsked.countDown();
                    answer.await();
                    return new MockResponse().setBody("[]");
                }
            });
            server.start();
            AppHost host = AppHost.launch(server.url("/updateinfo.json").toString());
            // Fails after 10 seconds if the app never asks for the index.
            assertTrue(indexAsked.await(10, TimeUnit.SECONDS));
            AppHost.idleFor(0);
            assertTrue(host.screen() instanceof UpdateFragment);
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                    shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
            TextView message = host.activity.findViewById(R.id.msgTxt);
            assertEquals("Check Update", message.getText().toString());
            System.out.println("Update screen: " + message.getText());
            // Releases the held reply before the move to the Corona screen.
            answer.countDown();

            host.toCorona();
            assertTrue(host.screen() instanceof CoronaFragment);
            assertEquals("./WatchDogGuestOTA/Corona", host.corona.getPath());
            System.out.println("Corona screen: CoronaView with the Lua app at " + host.corona.getPath());
        }
    }
}
