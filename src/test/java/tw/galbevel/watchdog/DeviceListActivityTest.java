package tw.galbevel.watchdog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.galbevel.watchdog.service.DfuService;

/** The DFU screen, opened by the Corona command DFU. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    private AppHost app;
    private ActivityController<DeviceListActivity> controller;
    private DeviceListActivity screen;
    private ListView list;
    private Bike bike;

    /** Serves fw.zip by name and size, with no DATA column; its content, or none. */
    public static class ZipProvider extends ContentProvider {
        /**
         * Static because Robolectric, not the test, creates the provider instance; a test sets it
         * after registering the provider and before picking, and null makes openFile throw
         * FileNotFoundException.
         */
        static File content;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size 4 matches the four bytes of "PK.." that contentPickIsCopiedToCache writes
            // to the content file.
            cursor.addRow(new Object[] {"fw.zip", 4});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (content == null) {
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(content, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "application/zip";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void openScreen() throws Exception {
        app = AppHost.start();
        app.lua("DFU", null);
        // The DFU command makes the host activity start the screen, and that started intent,
        // extras included, is the one the screen is built from.
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        controller = Robolectric.buildActivity(DeviceListActivity.class, opened).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.deviceList);
        // Drops the record of activities started during setup so that later reads see only what a
        // test's own taps start.
        shadowOf(screen).clearNextStartedActivities();
        bike = new Bike("AA:BB:CC:DD:EE:01", "WatchDog-01");
        // Four advertisements from three addresses: WatchDog-01 twice, at -60 and then -50, and
        // two with no advertised name; updatesPickedDeviceAndReportsOutcome expects two rows from
        // them.
        Bike.advertise(bike.device, bike.name, 0x1818, -60);
        Bike.advertise(new Bike("AA:BB:CC:DD:EE:02", "WatchDog-02").device, null, 0x1818, -60);
        Bike.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:03"), null, 0x1818, -60);
        Bike.advertise(bike.device, bike.name, 0x1818, -50);
    }

    /** Taps the first row and answers the zip picker. */
    private void pick(int result, Intent data) {
        // Row 0 is WatchDog-01 after setup, so the picker result applies to that bike.
        list.performItemClick(null, 0, 0);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[] {"application/zip", "application/x-zip-compressed"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Delivers the result as if the picker returned it; RESULT_CANCELED with null data goes
        // the same way.
        shadowOf(screen).receiveResult(picker, result, data);
    }

    private String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown, which lets tests poll for the dialog and check that
        // none appeared.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void updatesPickedDeviceAndReportsOutcome() {
        assertEquals(2, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("WatchDog-01", row.getText().toString());
        assertEquals(Color.WHITE, row.getCurrentTextColor());

        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/fw.zip")));
        assertTrue(dialogMessage().startsWith("Start DFU with "));
        // Clears started services so the next read returns the service that the positive button
        // starts.
        shadowOf(screen).clearStartedServices();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(0);
        Intent dfu = shadowOf(screen).getNextStartedService();
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(bike.address, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(bike.name, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        assertEquals("/sdcard/fw.zip", dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // While the update runs, tapping the row starts no picker.
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        LocalBroadcastManager library = LocalBroadcastManager.getInstance(screen);
        // Progress broadcasts carry the bike's address and the percentage in EXTRA_DATA; the 42
        // sent here is read back from the bar.
        library.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, bike.address).putExtra(DfuBaseService.EXTRA_DATA, 42));
        AppHost.idleFor(0);
        ProgressBar progress = screen.findViewById(R.id.dfuProgress);
        assertEquals(42, progress.getProgress());
        controller.pause(); // the update ends while the user is elsewhere
        library.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS,
                bike.address).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.PROGRESS_COMPLETED));
        AppHost.idleFor(0);
        // The Completed toast is found after resume, so a completion received while paused still
        // reaches the user.
        controller.resume();
        assertEquals("Completed", ShadowToast.getTextOfLatestToast());
        // After completion the row opens the picker again.
        list.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // An error of type ERROR_TYPE_OTHER: its toast begins with "DFU Error:", and the bar still
        // reads 100 afterwards.
        library.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, bike.address)
                .putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_FILE_NOT_FOUND)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        AppHost.idleFor(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("DFU Error:"));
        assertEquals(100, progress.getProgress());
        // The events recorded under DFU across the whole run, in order: "1" then "0".
        assertEquals(Arrays.asList("1", "0"), app.events("DFU"));
    }

    @Test
    public void contentPickIsCopiedToCache() throws Exception {
        Robolectric.setupContentProvider(ZipProvider.class, "zips");
        ZipProvider.content = new File(screen.getFilesDir(), "picked");
        Files.write(ZipProvider.content.toPath(), "PK..".getBytes());
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://zips/1")));
        // Polls for up to 5000 ms because the dialog need not exist yet when pick returns.
        AppHost.waitFor(() -> dialogMessage() != null, 5000);
        // The dialog names fw.zip from the DISPLAY_NAME column, and the cache file DfuCache holds
        // the four streamed bytes.
        assertEquals("Start DFU with fw.zip ?", dialogMessage());
        assertArrayEquals("PK..".getBytes(), Files.readAllBytes(new File(screen.getCacheDir(), "DfuCache").toPath()));
    }

    @Test
    public void contentWithoutStreamFailsAndCancelChangesNothing() {
        Robolectric.setupContentProvider(ZipProvider.class, "zips");
        // With no content, openFile throws, and the screen shows the toast "Open File Failure"
        // instead of a dialog.
        ZipProvider.content = null;
        pick(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://zips/1")));
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals("Open File Failure", ShadowToast.getTextOfLatestToast());
        // A cancelled pick after the failed one still leaves no dialog shown.
        pick(Activity.RESULT_CANCELED, null);
        AppHost.idleFor(0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void scanStartsOnceBluetoothIsTurnedOn() {
        // With Bluetooth off, a fresh screen built without an intent first starts the enable
        // request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity off = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        Intent prompt = shadowOf(off).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once Bluetooth is on and the request returns RESULT_OK, a single advertisement of
        // WatchDog-01 gives this screen one row.
        shadowOf(off).receiveResult(prompt, Activity.RESULT_OK, null);
        Bike.advertise(bike.device, bike.name, 0x1818, -60);
        assertEquals(1, ((ListView) off.findViewById(R.id.deviceList)).getAdapter().getCount());
    }

    @Test
    public void backImageClosesScreen() {
        screen.findViewById(R.id.back_image).performClick();
        assertTrue(screen.isFinishing());
    }
}
