/*
 * Checks the Lua commands that do not drive BLE, on an app started up to the Corona screen. qrcode
 * writes a PNG into the app's data directory and reports its file name; a device rename then
 * decides whether the adapter is restarted. mail shares a cache copy of a data file through a
 * FileProvider chooser, app_ver reports the version, and SendMessage returns an empty string and
 * sends nothing. DFU opens DeviceListActivity, clears the cached firmware, and turns local DFU
 * broadcasts into "1" and "0" events.
 */
package tw.galbevel.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.galbevel.watchdog.fragement.CoronaFragment;

/** The commands from the Lua side beside the BLE ones: qrcode, mail, app_ver, SendMessage, DFU. */
@RunWith(RobolectricTestRunner.class)
public class CoronaCommandsTest {
    private AppHost app;

    @Before
    public void startApp() throws Exception {
        app = AppHost.start();
    }

    /**
     * Sends qrcode, expects exactly one file named text plus ".png" in the data directory, and
     * decodes it with ZXing to return the encoded text; on a second call an earlier PNG must
     * therefore be gone.
     */
    private String qrcode(String text) throws Exception {
        app.lua("qrcode", text);
        File[] files = app.activity.getDir("data", Context.MODE_PRIVATE).listFiles();
        assertEquals(1, files.length);
        assertEquals(text + ".png", files[0].getName());
        BufferedImage image = ImageIO.read(files[0]);
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    @Test
    public void qrcodeWritesPngThenRenameOrAdapterRestart() throws Exception {
        Bike bike = new Bike("AA:BB:CC:DD:EE:01", "WatchDog-01");
        bike.connect(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        assertEquals("QR-ONE", qrcode("QR-ONE"));
        assertEquals(Arrays.asList("QR-ONE.png"), app.events("qrcode"));
        // A NAME_CHANGED broadcast for the connected device sends id_update_ok and ends the wait,
        // so with Bluetooth then turned off the adapter stays off after 4000 ms.
        shadowOf(bike.device).setName("WatchDog-02");
        app.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_NAME_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, bike.device));
        AppHost.idleFor(0);
        assertEquals(1, app.events("id_update_ok").size());
        shadowOf(adapter).setEnabled(false);
        AppHost.idleFor(4000);
        assertFalse(adapter.isEnabled()); // the rename ended the wait

        // With no rename this time, the adapter left off above is back on within 4000 ms.
        assertEquals("QR-TWO", qrcode("QR-TWO"));
        assertEquals(Arrays.asList("QR-ONE.png", "QR-TWO.png"), app.events("qrcode"));
        AppHost.idleFor(4000);
        assertTrue(adapter.isEnabled()); // restarted
    }

    @Test
    public void mailSharesCopyThroughFileProvider() throws Exception {
        File data = app.activity.getDir("data", Context.MODE_PRIVATE);
        Files.write(new File(data, "ride.csv").toPath(), "1,2".getBytes());
        // A name with no file in the data directory starts no activity.
        app.lua("mail", "missing.csv");
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        app.lua("mail", "ride.csv");
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is copied to email_shares in the cache directory and sent by a content URI
        // under that path.
        assertEquals("content://tw.galbevel.watchdog.guest.share_provider/email_shares/ride.csv", uri.toString());
        File copy = new File(app.activity.getCacheDir(), "email_shares/ride.csv");
        assertArrayEquals("1,2".getBytes(), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void appVerSendsVersion() {
        app.lua("app_ver", null);
        assertEquals(Arrays.asList("2.0.7-190909"), app.events("app_ver"));
        // an event with a missing value is logged and not sent
        Utils.sendToCorona(app.corona, "pauseEvent", new Pair<>("mode", "app_ver"), new Pair<>("kt", null));
        assertEquals(1, app.events("app_ver").size());
    }

    @Test
    public void sendMessageSendsNothing() {
        int sent = app.corona.getSentEvents().size();
        // SendMessage answers an empty string.
        assertEquals("", app.lua("SendMessage", "a,b,c"));
        assertEquals(sent, app.corona.getSentEvents().size());
    }

    @Test
    public void dfuOpensScreenAndReportsOutcome() {
        // A seeded firmware value lets the test see DFU clear it.
        app.service.getDeviceInfoMap("AA:BB:CC:DD:EE:01").setFirmwareVer("FW-3");
        app.lua("DFU", null);
        assertEquals(DeviceListActivity.class.getName(),
                shadowOf(app.activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(app.service.getDeviceInfoMap("AA:BB:CC:DD:EE:01").getFirmwareVer());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app.activity);
        // DFU_STATUS true and false broadcasts become "1" and "0", in that order.
        broadcasts.sendBroadcast(new Intent(CoronaFragment.DFU_ACTION).putExtra(CoronaFragment.DFU_STATUS, true));
        broadcasts.sendBroadcast(new Intent(CoronaFragment.DFU_ACTION).putExtra(CoronaFragment.DFU_STATUS, false));
        AppHost.idleFor(0);
        assertEquals(Arrays.asList("1", "0"), app.events("DFU"));
    }
}
