/*
 * Checks the update of the Lua app's package against a MockWebServer. The index lists a corona
 * entry with a package URL and md5. Tests vary that md5, the md5 already stored in UPDATE_INFO,
 * and the package response. They then check what was requested, unpacked into WatchDogGuestOTA and
 * stored, and that the app goes on to the Corona screen. The dispatcher counts package requests
 * and, when a test sets packageHeld, holds the package back until the test releases it.
 */
package tw.galbevel.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.galbevel.watchdog.fragement.CoronaFragment;

/** The update of the Lua app's package, from a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFragmentTest {
    private final MockWebServer server = new MockWebServer();
    private byte[] zip;
    private String md5;
    private int packageRequests;
    private MockResponse packageResponse;
    /**
     * A count of zero lets await return at once, so the package is held only when a test swaps in
     * a latch of one.
     */
    private CountDownLatch packageHeld = new CountDownLatch(0);
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The package is unpacked here; its parent is where the ../evil.txt entry would land if it
     * were written as named.
     */
    private final File folder = new File(context.getFilesDir(), "coronaResources/WatchDogGuestOTA");
    /**
     * Its key corona holds the md5 of the installed package, and is null when none was stored.
     */
    private final SharedPreferences info = context.getSharedPreferences("UPDATE_INFO", Context.MODE_PRIVATE);

    @Before
    public void serve() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Each file entry's bytes are its own name, so unpacked files can be checked against
            // their paths; img/ is a directory entry with no bytes, and ../evil.txt points outside
            // the folder.
            for (String name : new String[] {"main.lua", "img/", "img/bike.txt", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.endsWith("/") ? new byte[0] : name.getBytes());
            }
        }
        zip = bytes.toByteArray();
        // Signum 1 keeps the digest positive, and %032x pads it to 32 lowercase hex digits, so a
        // digest starting with a zero byte still gives all 32.
        md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("md5").digest(zip)));
        packageResponse = new MockResponse().setBody(new Buffer().write(zip));
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /** Serves an index naming the package with this md5, and the package. */
    private AppHost update(String indexMd5) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/corona.zip")) {
                    packageRequests++;
                    // Waits at most 10 seconds, so a test that never releases the latch does not
                    // hang.
                    packageHeld.await(10, TimeUnit.SECONDS);
                    return packageResponse;
                }
                // Any other path gets the index: one corona entry pointing at /corona.zip with the
                // given md5.
                return new MockResponse().setBody("[{\"corona\": {\"url\": \"" + server.url("/corona.zip")
                        + "\", \"md5\": \"" + indexMd5 + "\"}}]");
            }
        });
        return AppHost.launch(server.url("/updateinfo.json").toString());
    }

    @Test
    public void newPackageIsCheckedAndUnpacked() throws Exception {
        packageHeld = new CountDownLatch(1); // the update screen stays until its views are found
        AppHost app = update(md5);
        ProgressBar progress = app.activity.findViewById(R.id.progressBar);
        TextView message = app.activity.findViewById(R.id.msgTxt);
        packageHeld.countDown();
        app.toCorona();
        assertEquals(1, packageRequests);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Data updating...", message.getText().toString());
        assertEquals(progress.getMax(), progress.getProgress());

        assertArrayEquals("main.lua".getBytes(), Files.readAllBytes(new File(folder, "main.lua").toPath()));
        assertArrayEquals("img/bike.txt".getBytes(), Files.readAllBytes(new File(folder, "img/bike.txt").toPath()));
        // The ../evil.txt entry was not written next to the folder.
        assertFalse(new File(folder.getParentFile(), "evil.txt").exists());
        assertEquals(md5, info.getString("corona", null));
        // The downloaded copy under ota in the cache is gone once the update ends.
        assertFalse(new File(context.getCacheDir(), "ota/corona.zip").exists());
    }

    @Test
    public void wrongMd5KeepsOldPackage() {
        assertTrue(folder.mkdirs());
        info.edit().putString("corona", "0123").commit();
        // The index md5 ffff differs from the stored 0123, so the package is fetched; the fetched
        // bytes hash to md5, not ffff, so nothing is unpacked and 0123 stays.
        AppHost app = update("ffff").toCorona();
        assertTrue(app.screen() instanceof CoronaFragment);
        assertEquals(1, packageRequests);
        assertEquals(0, folder.list().length);
        assertEquals("0123", info.getString("corona", null));
        assertFalse(new File(context.getCacheDir(), "ota/corona.zip").exists());
    }

    @Test
    public void unchangedMd5DownloadsNothing() {
        assertTrue(folder.mkdirs());
        info.edit().putString("corona", md5).commit();
        // The stored md5 equals the index md5, so no package request is made.
        update(md5).toCorona();
        assertEquals(0, packageRequests);
    }

    @Test
    public void brokenDownloadStillEndsInCoronaScreen() {
        // The connection drops in the middle of the body, so no file is unpacked and no md5 is
        // stored, yet the Corona screen follows.
        packageResponse = new MockResponse().setBody(new Buffer().write(zip))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY);
        update(md5).toCorona();
        assertEquals(1, packageRequests);
        assertFalse(new File(folder, "main.lua").exists());
        assertNull(info.getString("corona", null));
    }
}
