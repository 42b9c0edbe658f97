/*
 * Scans for Bluetooth LE devices, lists those that report a name, and runs a firmware update (DFU)
 * on the one the user taps. A tap opens a system picker for a zip file; onActivityResult uses a
 * file path directly, while a content URI goes through a CursorLoader that finds a path column or
 * copies the content into the cache. Once a path is known, a confirmation dialog starts
 * DfuService, and the progress listener drives the progress bar and broadcasts success or failure
 * locally to CoronaFragment. isDFU, set on start and cleared on completion or error, blocks new
 * taps during an update.
 */
package tw.galbevel.watchdog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import tw.galbevel.watchdog.fragement.CoronaFragment;
import tw.galbevel.watchdog.service.DfuService;

public class DeviceListActivity extends AppCompatActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {


    private LeDeviceListAdapter deviceListAdapter;
    /**
     * Keeps scanLeDevice from starting a second scan; it is cleared on every stop.
     */
    private boolean mScanning = false;
    private ProgressBar progressBar;

    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * True from the moment DfuService is started until the listener reports completion or an
     * error; list taps are ignored meanwhile.
     */
    private boolean isDFU = false;
    /**
     * Device picked before the file picker opens; showDFUDialog reads its address and name.
     */
    private BluetoothDevice currentSelectedDevice;
    private static final int SELECT_FILE_REQ = 2;

    /**
     * mFilePath is required for the dialog, mFileStreamUri is set only for content URIs, and
     * mFileName stays empty for file-scheme picks. All three are reset before each pick and when
     * the loader finds nothing or is reset.
     */
    private String mFilePath;
    private Uri mFileStreamUri;
    /**
     * Bundle key that carries the picked URI to onCreateLoader.
     */
    private static final String EXTRA_URI = "uri";
    private String mFileName;


    /**
     * Sends DFU_ACTION with a boolean DFU_STATUS through LocalBroadcastManager, so only receivers
     * registered with it in this process get the result.
     */
    private void sendDFUStatus(boolean isSuccess) {
        Intent intent = new Intent();
        intent.setAction(CoronaFragment.DFU_ACTION);
        intent.putExtra(CoronaFragment.DFU_STATUS, isSuccess);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devicelist);

        // These are the system display metrics, i.e. the full screen rather than this window.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        final ImageView backImageView = findViewById(R.id.back_image);
        // Back image is a sixth of the screen wide and 93% tall; 1080x1920 gives 180x1785 after
        // integer division.
        backImageView.getLayoutParams().width = width / 6;
        backImageView.getLayoutParams().height = height * 93 / 100;

        // Scales against a 1050-pixel-wide reference: 1080 pixels give about 1.03, 720 pixels
        // about 0.69.
        float scale = (float) width / 1050;
        backImageView.setScaleX(scale);
        backImageView.setScaleY(scale);

        final ImageView titleImageView = findViewById(R.id.title);
        // Title is half the screen wide and 9% tall: 540x172 on 1080x1920.
        titleImageView.getLayoutParams().width = width / 2;
        titleImageView.getLayoutParams().height = height * 9 / 100;

        final ListView listView = findViewById(R.id.deviceList);

        progressBar = findViewById(R.id.dfuProgress);

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        deviceListAdapter = new LeDeviceListAdapter();
        if (listView != null) {
            listView.setAdapter(deviceListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (isDFU) {
                        return;
                    }
                    final BluetoothDevice device = deviceListAdapter.getDevice(position);
                    startDFU(device);
                }
            });
        }

        // Scanning starts right away only if Bluetooth is on. Otherwise the user is asked to
        // enable it, and it starts once the user has.
        startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener stays registered while paused, until onDestroy, so an update that ends
        // meanwhile still clears isDFU and broadcasts its status.
        DfuServiceListenerHelper.registerProgressListener(this, mDfuProgressListener);
    }

    static class ViewHolder {
        TextView deviceName;
    }

    protected void startDFU(BluetoothDevice device) {

        // A null device or one without a name opens no picker and leaves the previous selection.
        if (device != null && device.getName() != null) {
            currentSelectedDevice = device;
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed"});
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(intent, SELECT_FILE_REQ);
        }
    }

    private void showDFUDialog() {
        // Shows nothing unless both a device and a resolved path exist; "No" leaves the state, so
        // a later pick replaces it.
        if (currentSelectedDevice != null && mFilePath != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Start DFU with " + mFileName + " ?");
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Creates the library's notification channel, which Android O and later need
                    // before notifications can be posted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        DfuServiceInitiator.createDfuNotificationChannel(DeviceListActivity.this);
                    }
                    final DfuServiceInitiator starter = new DfuServiceInitiator(currentSelectedDevice.getAddress())
                            .setDeviceName(currentSelectedDevice.getName())
                            .setKeepBond(true);
                    progressBar.setIndeterminate(true);
                    starter.setForeground(true);
                    starter.setDisableNotification(true);
                    // Both the stream URI, null for file-scheme picks, and the path are handed to
                    // the library.
                    starter.setZip(mFileStreamUri, mFilePath);
                    starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
                    starter.start(DeviceListActivity.this, DfuService.class);
                    // Set after start() returns; only the progress listener clears it.
                    isDFU = true;
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onResume and stops scanning; a false argument always takes
        // the stop branch of scanLeDevice.
        DfuServiceListenerHelper.unregisterProgressListener(this, mDfuProgressListener);
        scanLeDevice(false);
    }

    private final DfuProgressListener mDfuProgressListener = new DfuProgressListenerAdapter() {
        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            super.onError(deviceAddress, error, errorType, message);

            // On error the bar is shown full, 100 of 100, rather than reset, and the Corona side
            // is told false.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(100);
            Toast.makeText(DeviceListActivity.this, "DFU Error:" + message, Toast.LENGTH_LONG).show();
            isDFU = false;
            sendDFUStatus(false);
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Toast.makeText(DeviceListActivity.this, "Starting...", Toast.LENGTH_LONG).show();
            progressBar.setIndeterminate(true);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed,
                                      float avgSpeed, int currentPart, int partsTotal) {
            // percent is shown against a max of 100.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            progressBar.setProgress(percent);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Completion leaves the bar at its last progress and reports true to the Corona side.
            super.onDfuCompleted(deviceAddress);

            Toast.makeText(DeviceListActivity.this, "Completed", Toast.LENGTH_LONG).show();
            isDFU = false;
            sendDFUStatus(true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result is dropped for both requests, so a refused Bluetooth prompt means no
        // scan until the activity is created again.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case SELECT_FILE_REQ: {
                // Clears the previous pick first, so a failed new pick cannot reach the dialog
                // with an old path.
                mFileName = "";
                mFilePath = null;
                mFileStreamUri = null;
                final Uri uri = data.getData();
                if (uri == null) {
                    return;
                }

                final String scheme = uri.getScheme();
                // A file URI carries a usable path, so no loader is needed; schemes other than
                // file and content are ignored.
                if (scheme.equals("file")) {
                    mFilePath = uri.getPath();
                    showDFUDialog();

                } else if (scheme.equals("content")) {
                    mFileStreamUri = uri;
                    final Bundle extras = data.getExtras();
                    // A stream URI in the extras replaces the data URI for the library, while the
                    // loader still queries the data URI.
                    if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                        mFileStreamUri = extras.getParcelable(Intent.EXTRA_STREAM);
                    }
                    final Bundle args = new Bundle();
                    args.putParcelable(EXTRA_URI, uri);
                    // restartLoader reruns the query for a repeated pick instead of delivering the
                    // result kept for this id.
                    LoaderManager.getInstance(this).restartLoader(SELECT_FILE_REQ, args, this);
                }
                break;
            }
            case REQUEST_ENABLE_BT:
                // Bluetooth is on now, so the scan that onCreate could not start begins.
                scanLeDevice(true);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void startScan() {
        // With no Bluetooth service nothing happens; a missing or disabled adapter brings up the
        // system enable prompt, answered in onActivityResult.
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return;
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            scanLeDevice(true);
        }
    }

    private void scanLeDevice(final boolean enable) {
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return;
        final BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // The scanner is unavailable while Bluetooth is missing or turned off.
        final BluetoothLeScanner scanner = adapter != null ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null)
            return;
        // Only a start request on an idle scanner starts a scan; every other call, including a
        // repeated start, stops it and clears mScanning.
        if (enable && !mScanning) {
            mScanning = true;
            // Scan has no filters and runs until a stop call.
            scanner.startScan(scanCallback);
        } else {
            mScanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Unnamed advertisers are skipped; the list refreshes on each named result even when
            // addDevice adds nothing.
            if (result.getDevice().getName() != null) {
                deviceListAdapter.addDevice(result.getDevice());
                deviceListAdapter.notifyDataSetChanged();
            }
        }
    };

    private class LeDeviceListAdapter extends BaseAdapter {

        // Adapter for holding devices found through scanning.
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflater;

        LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflater = DeviceListActivity.this.getLayoutInflater();
        }

        public void addDevice(BluetoothDevice device) {
            // contains compares with equals, so repeated results for one device leave one entry;
            // new devices go to the end.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public int getCount() {
            return mLeDevices.size();
        }

        public Object getItem(int i) {
            return mLeDevices.get(i);
        }
        @Override
        public long getItemId(int i) {
            // The position serves as the id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // New rows use the platform one-line layout with white text at size 22; reused
                // rows already carry that styling and their holder tag.
                view = mInflater.inflate(android.R.layout.simple_list_item_1, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceName = view.findViewById(android.R.id.text1);
                viewHolder.deviceName.setTextColor(Color.WHITE);
                viewHolder.deviceName.setTextSize(22);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A position past the end shows the unknown-device label.
            if (i >= mLeDevices.size()) {
                viewHolder.deviceName.setText(R.string.device_unknown);
                return view;
            }
            BluetoothDevice device = mLeDevices.get(i);
            final String deviceName = device.getName();
            // A null or empty name also shows the unknown-device label.
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.device_unknown);
            return view;
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // args is the bundle passed to restartLoader and holds the picked URI.
        final Uri uri = args.getParcelable(EXTRA_URI);
        // Null projection, selection and sort order query all columns of the URI.
        return new CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // Only the first row is read; a null or empty cursor clears the file state.
        if (cursor != null && cursor.moveToNext()) {
            int displayNameidx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String displayName = cursor.getString(displayNameidx);
            int sizeidx = cursor.getColumnIndex(OpenableColumns.SIZE);
            // The size is read as an int and only passed to Logger.d.
            long size = cursor.getInt(sizeidx);
            Logger.d("FileName:" + displayName + " FileSize:" + size);
            // A data column yields a direct path when present; a null value in it fails the
            // isEmpty check below.
            int columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            String filePath = null;
            if (columnIndex != -1) {
                filePath = cursor.getString(columnIndex);
            } else {
                // No direct file path: copy the content into a cache file.
                final CursorLoader cursorLoader = (CursorLoader) loader;
                final Uri uri = cursorLoader.getUri();
                // The copy always uses the name DfuCache, replacing whatever an earlier pick left
                // there.
                File file = new File(getCacheDir(), "DfuCache");
                if (file.exists()) {
                    if (file.delete()) {
                        Logger.d("Delete Success");
                    }
                }
                try (final InputStream input = getContentResolver().openInputStream(uri);
                     FileOutputStream outStream = new FileOutputStream(file)) {
                    if (input != null) {
                        // Copies in 64-byte chunks until read returns 0 or -1.
                        byte[] buffer = new byte[64];
                        int count;
                        while ((count = input.read(buffer)) > 0) {
                            outStream.write(buffer, 0, count);
                        }
                        // Set only when the stream opened and the copy loop finished; a null
                        // stream or an exception while opening or copying leaves filePath null.
                        filePath = file.getAbsolutePath();
                    }
                } catch (
                        Exception e) {
                    Logger.e("Create Error " + e.getMessage());
                }
            }
            // A path from either source stores the display name and opens the dialog; otherwise
            // only a toast is shown and mFilePath stays null.
            if (!TextUtils.isEmpty(filePath)) {
                mFileName = displayName;
                mFilePath = filePath;
                showDFUDialog();
            } else {
                Toast.makeText(this, "Open File Failure", Toast.LENGTH_LONG).show();
            }

        } else {
            mFileName = "";
            mFilePath = null;
            mFileStreamUri = null;
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Clears the pending file state when the loader's data is dropped.
        mFileName = "";
        mFilePath = null;
        mFileStreamUri = null;
    }
}
