/*
 * Hosts a CoronaView-based UI and bridges it to a bound BLEService. The Corona layer sends events
 * carrying a "mode" and a "text". The listener dispatches them to scanning, connecting,
 * device-info requests, crank writes, QR-code files and email sharing. Results go back through
 * Utils.sendToCorona as "pauseEvent" events with a "mode" and usually a "kt" payload. Service
 * broadcasts arrive through a local receiver and become ON/OFF, device-info or crank events. Scan
 * results flow from BleComponent into deviceCallback, which publishes the device table and feeds
 * addresses into scanQueue, where a background connect thread waits for the wanted address.
 */
package tw.galbevel.watchdog.fragement;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ansca.corona.CoronaView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.galbevel.watchdog.DeviceListActivity;
import tw.galbevel.watchdog.Logger;
import tw.galbevel.watchdog.R;
import tw.galbevel.watchdog.Utils;
import tw.galbevel.watchdog.component.BleComponent;
import tw.galbevel.watchdog.domain.BLEInfo;
import tw.galbevel.watchdog.service.BLEService;

public class CoronaFragment extends Fragment {
  /**
   * Values of mState. The connected value is set on ACTION_GATT_CONNECTED and makes deviceCallback
   * return early, without sending the table, once the wanted device is seen.
   */
  private static final int UART_PROFILE_CONNECTED = 20;
  private static final int UART_PROFILE_DISCONNECTED = 21;
  /**
   * Action and boolean extra of the local DFU broadcast; the receiver forwards the status to
   * Corona as kt "1" or "0".
   */
  public static final String DFU_STATUS = "DFU_STATUS";
  public static final String DFU_ACTION = "DFU_ACTION";
  /**
   * Set in onServiceConnected and cleared on service disconnect and in onDestroy; the Corona
   * listener drops BLE and crank commands while it is null.
   */
  private BLEService mService = null;
  /**
   * Created only after the service binds, wired to deviceCallback, and nulled in onDestroy so that
   * late callbacks and the connect thread stop.
   */
  private BleComponent bleComponent;
  private CoronaView coronaView;
  /**
   * Address the Corona layer asked to connect to. Connect commands set it; BLEclose (known gatt),
   * BLEScan and BLEClean clear it. deviceCallback compares it ignoring case, while scanAndConnect
   * and its thread use exact equals.
   */
  private String wantConnectAddress = null;
  private int mState = UART_PROFILE_DISCONNECTED;
  /**
   * Addresses reported by deviceCallback, each added only while not already queued. The connect
   * thread takes from it until the wanted address appears, then clears it.
   */
  private LinkedBlockingQueue<String> scanQueue = new LinkedBlockingQueue<>();
  /**
   * Set in onPause so scanAndConnect does nothing; onResume clears it and retries the pending
   * connection.
   */
  private boolean isPause = false;
  /**
   * Runs the delayed tasks: the crank read-back, the QR adapter restart and the crank event after
   * service discovery.
   */
  private Handler handler = new Handler();
  /**
   * Set by BLE_ver1 and BLE_ver2 and never cleared here, so after the first request every later
   * DEVICE_NAME or DEVICE_TYPE reply is forwarded.
   */
  private boolean askV1 = false;
  private boolean askV2 = false;
  /**
   * Device of the last connection reported by bleConnect; qrcode copies its name into cacheName.
   */
  private BluetoothDevice nowDevice = null;
  private String cacheName = null;
  /**
   * At most one connect thread is kept; scanAndConnect and onDestroy interrupt the running one.
   */
  private Thread connectThread = null;
  private static QRCodeWriter writer = new QRCodeWriter();
  /**
   * Static, so it is shared across fragment instances. It is set by qrcode and cleared by a
   * detected rename or after the adapter restart.
   */
  private static boolean waitQr = false;

  private final BroadcastReceiver dfuStatusReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (DFU_ACTION.equals(action)) {
            // A missing extra counts as false and is sent as "0".
            boolean status = intent.getBooleanExtra(DFU_STATUS, false);
            Utils.sendToCorona(
                coronaView,
                "pauseEvent",
                new Pair<>("phase", "pause"),
                new Pair<>("mode", "DFU"),
                new Pair<>("kt", status ? "1" : "0"));
          }
        }
      };

  private final BroadcastReceiver nameReceiver =
      new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();

          if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
            // The name may still be null here, which the check below treats as no rename.
            BluetoothDevice device =
                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String newName = device.getName();
            // A rename is reported only when both the cached and the new name are known and they
            // differ. It ends the wait, so the qrcode command restarts no adapter.
            if (newName != null && cacheName != null && !cacheName.equals(newName)) {
              Log.d("mReceiver", "NAME_CHANGE:" + device.getAddress() + " :" + device.getName());
              waitQr = false;
              Utils.sendToCorona(coronaView, "pauseEvent", new Pair<>("phase", "pause"), new Pair<>("mode", "id_update_ok"));
            }
          }
        }
      };
  /**
   * Builds bleComponent only once the binder arrives. BLE commands from Corona before this point
   * are discarded by the listener's guard.
   */
  private ServiceConnection mServiceConnection =
      new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
          mService = ((BLEService.LocalBinder) rawBinder).getService();
          Logger.d("onServiceConnected mService=%s", mService);
          // A failed initialize is only logged; bleComponent is still created below.
          if (!mService.initialize()) {
            Logger.d("Unable to initialize Bluetooth");
          }
          bleComponent = new BleComponent(CoronaFragment.this, deviceCallback);
        }

        public void onServiceDisconnected(ComponentName classname) {
          mService = null;
        }
      };

  @Override
  public View onCreateView(
      LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dfuStatusReceiver, new IntentFilter(DFU_ACTION));
    getActivity().registerReceiver(nameReceiver, new IntentFilter(BluetoothDevice.ACTION_NAME_CHANGED));
    service_init();
    View view = inflater.inflate(R.layout.fragment_corona, container, false);
    coronaView = view.findViewById(R.id.view_outer);
    coronaView.init("./WatchDogGuestOTA/Corona");
    coronaView.setZOrderMediaOverlay(true);
    // The returned object goes back to Corona. It is "" for every mode except BLEList, which
    // returns a JSON string.
    coronaView.setCoronaEventListener(
        new CoronaView.CoronaEventListener() {

          @Override
          public Object onReceivedCoronaEvent(
              CoronaView view, Hashtable<Object, Object> coronaEvent) {
            if (coronaEvent.get("message") != null) {
              // The message is expected to be a Hashtable with a String "mode"; "text" may be any
              // object and is converted with toString or a cast per mode.
              String receiveMode = (String) ((Hashtable) coronaEvent.get("message")).get("mode");
              Object text = ((Hashtable) coronaEvent.get("message")).get("text");
              if (receiveMode != null && getActivity() != null) {
                String logStr = String.format("receiveMode:%s onReceivedCoronaEvent:%s", receiveMode, text);
                try {
                  Logger.d(logStr);
                } catch (Exception e) {
                  Logger.e(e.getMessage());
                }
                // The BLE and crank commands need the service and bleComponent, which exist only
                // once the service is bound and no more after onDestroy(); they are dropped then.
                if ((mService == null || bleComponent == null)
                    && (receiveMode.startsWith("BLE") || receiveMode.equals("crank"))) {
                  return "";
                }
                switch (receiveMode) {
                  case "SendMessage":
                    if (text != null) {
                      // The text is split on commas, so "a,b,c" becomes three parts;
                      // processCommand only logs that count.
                      String command = "" + text;
                      processCommand(command.split(","));
                    }
                    break;
                  case "BLEclose":
                    // The text is the device address. If the service holds a gatt for it, the
                    // connection is closed and the wanted address cleared. Otherwise an OFF event
                    // is reported straight away through bleDisConnect.
                    BluetoothGatt bluetoothGatt = mService.getGattByAddress(text.toString());
                    if (bluetoothGatt != null && bluetoothGatt.getDevice() != null) {
                      wantConnectAddress = null;
                      mService.close(bluetoothGatt.getDevice().getAddress());
                    } else {
                      bleDisConnect(text.toString());
                    }
                    break;
                  case "BLEPassword":
                  case "BLE_newConnant":
                  case "BLEConnant":
                    {
                      // Records the requested address. A new scan-and-connect starts only when the
                      // service has no gatt for it, or when that gatt's device address differs
                      // ignoring case. An existing connection to the same address is left alone.
                      wantConnectAddress = "" + text;
                      BluetoothGatt oldGatt = mService.getGattByAddress(wantConnectAddress);
                      if (oldGatt == null || !wantConnectAddress.equalsIgnoreCase(oldGatt.getDevice().getAddress())) {
                        scanAndConnect();
                      }
                    }
                    break;
                  case "DFU":
                    {
                      // Opens DeviceListActivity for the firmware update and asks the service to
                      // refresh its device info.
                      Intent fwUpdate = new Intent(getActivity(), DeviceListActivity.class);
                      getActivity().startActivity(fwUpdate);
                      if (mService != null) {
                        mService.refreshDeviceInfo();
                      }
                    }
                    break;
                  case "BLEList":
                    {
                      // Builds an object keyed by device name with the RSSI as value. Devices
                      // sharing a name overwrite each other. A null name raises JSONException,
                      // which is logged and skipped.
                      JSONObject jsonObj = new JSONObject();
                      HashMap<String, Integer> rssiMap = bleComponent.getRssiMap();
                      if (bleComponent.getDeviceList() != null) {
                        for (BluetoothDevice bluetoothDevice :
                            bleComponent.getDeviceList()) {
                          try {
                            jsonObj.put(
                                bluetoothDevice.getName(),
                                rssiMap.get(bluetoothDevice.getAddress()));
                          } catch (JSONException e) {
                            Logger.d(e.getMessage());
                          }
                        }
                      }

                      Logger.d("SendList:%s", jsonObj.toString());
                      return jsonObj.toString();
                    }
                  case "BLEScan":
                    {
                      // Clears the device list and the wanted address, so no scan result triggers
                      // a connect. The null callback then publishes the now-empty table at once.
                      bleComponent.getDeviceList().clear();
                      wantConnectAddress = null;
                      bleComponent.scanLeDevice(true);
                      if (deviceCallback != null) {
                        deviceCallback.call(null);
                      }
                    }
                    break;
                  case "BLE_ver1":
                    // The flag lets the DEVICE_NAME reply through to Corona; BLE_ver2 below does
                    // the same for DEVICE_TYPE.
                    askV1 = true;
                    mService.getDeviceInfo(BLEService.DEV_INFO.DEVICE_NAME);
                    break;
                  case "BLE_ver2":
                    askV2 = true;
                    mService.getDeviceInfo(BLEService.DEV_INFO.DEVICE_TYPE);
                    break;
                  case "BLE_ver3":
                    mService.getDeviceInfo(BLEService.DEV_INFO.FIRMWARE_VER);
                    break;
                  case "BLE_ver4":
                    mService.getDeviceInfo(BLEService.DEV_INFO.HARDWARE_VER);
                    break;
                  case "crank":
                    // Writes the crank value, then reads it back after 1500 ms; a false result
                    // from readCrank is only logged.
                    mService.sendCrank(((String) text));
                    handler.postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            if (mService != null && !mService.readCrank()) {
                              Logger.e("Read crank Error");
                            }
                          }
                        },1500);

                    break;
                  case "BLEClean":
                    // Clearing the address first keeps deviceCallback and scanAndConnect from
                    // reconnecting after the close.
                    wantConnectAddress = null;
                    mService.close(null);
                    break;
                  case "BLEStop":
                    bleComponent.scanLeDevice(false);
                    break;
                  case "app_ver":
                    String app_ver = "2.0.7-190909";
                    // Replies with a fixed version string under mode "app_ver".
                    Utils.sendToCorona(
                        coronaView,
                        "pauseEvent",
                        new Pair<>("phase", "pause"),
                        new Pair<>("mode", "app_ver"),
                        new Pair<>("kt", app_ver));
                    break;

                  case "qrcode":
                    // Marks a rename as awaited and remembers the current device name, which
                    // nameReceiver compares with the next reported name.
                    waitQr = true;
                    if(nowDevice != null && nowDevice.getName()!=null){
                      cacheName = nowDevice.getName();
                    }
                    // The text becomes the file name, so "ABC" gives "ABC.png". Every file in the
                    // private "data" directory whose name contains ".png" is deleted first,
                    // leaving only the newest code unless a delete fails.
                    String fileName = text + ".png";
                    File directory = getActivity().getDir("data", Context.MODE_PRIVATE);
                    for(File f:directory.listFiles()) {
                      if (f.getName().contains(".png")) {
                        try {
                          Logger.d("remove:" + f.delete());
                        } catch (Exception ignored) {
                        }
                      }
                    }
                    File qrCodeFile = new File(directory, fileName);
                    try (FileOutputStream fileOutputStream =
                        new FileOutputStream(qrCodeFile)) {
                      // The size must match the fixed 300 by 300 bitmap in qrcodeBitMap, which
                      // reads the matrix at every pixel.
                      int Width = 300;
                      int Height = 300;
                      BitMatrix bitMatrix =
                          writer.encode((String)text, BarcodeFormat.QR_CODE, Width, Height);
                      Bitmap qrCodeBitmap = qrcodeBitMap(bitMatrix);
                      qrCodeBitmap.compress(
                          Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                      // Only the file name is sent; Corona is expected to find it in the same
                      // private directory.
                      Utils.sendToCorona(
                          coronaView,
                          "pauseEvent",
                          new Pair<>("phase", "pause"),
                          new Pair<>("mode", "qrcode"),
                          new Pair<>("kt", fileName));
                      qrCodeBitmap.recycle();
                    } catch (Exception e) {
                      Logger.e("Create Error" + e.getMessage());
                    }

                    // Restart the Bluetooth adapter if the device name did not change in time
                    handler.postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            if(waitQr){
                              try {
                                BluetoothAdapter adapter =
                                    BluetoothAdapter.getDefaultAdapter();
                                adapter.disable();
                                Utils.sleep(500);
                                adapter.enable();
                                Utils.sleep(500);
                                // Cleared only after both toggles succeed; if an exception is
                                // thrown, waitQr stays set until a rename clears it.
                                waitQr = false;
                              } catch (Exception ignored) {
                              }


                            }
                          }
                        },4000);

                    break;
                  case "mail":
                    // The text names a file in the private "data" directory. When it does not
                    // exist, nothing is sent.
                    Activity activity = getActivity();
                    directory = activity.getDir("data", Context.MODE_PRIVATE);
                    String filePath = text.toString();
                    File mailFile =
                        new File(
                            directory,
                            filePath);
                    if (mailFile.exists()) {
                      try {
                        // The file is copied into a cache subdirectory so it can be shared through
                        // the FileProvider. Older share files are only marked for deletion on
                        // exit.
                        File shares = new File(activity.getCacheDir(), "email_shares");
                        if (!shares.exists()) {
                          boolean mkDir = shares.mkdirs();
                          Logger.d("Make Dir:" + mkDir);
                        } else {
                          File[] files = shares.listFiles();
                          for (File f : files) {
                            f.deleteOnExit();
                          }
                        }
                        File emailAttachFile = new File(shares, filePath);
                        try (FileInputStream fileInputStream = new FileInputStream(mailFile);
                            FileOutputStream fileOutputStream = new FileOutputStream(emailAttachFile)) {
                          FileChannel fileInChannel = fileInputStream.getChannel();
                          FileChannel fileOutChannel = fileOutputStream.getChannel();
                          // Copies the whole source file into the share copy in one channel
                          // transfer.
                          fileInChannel.transferTo(0, fileInChannel.size(), fileOutChannel);
                        }

                        // The attachment is passed as a content URI from the FileProvider, and the
                        // user picks the app through a chooser.
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("vnd.android.cursor.dir/email");
                        sendIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(
                                activity,
                                "tw.galbevel.watchdog.guest.share_provider",
                                emailAttachFile));
                        Intent chooser = Intent.createChooser(sendIntent, "Send email");
                        if (chooser != null) {
                          activity.startActivity(chooser);
                        }
                      } catch (Exception e) {
                        Logger.e(e.getMessage());
                      }
                    }
                  default:
                }
              }
            }
            return "";
          }
        });
    return view;
  }

  /**
   * Paints a fixed 300 by 300 bitmap, black where the matrix bit is set and white elsewhere. That
   * means 90,000 setPixel calls, and the matrix must be at least that size.
   */
  private Bitmap qrcodeBitMap(BitMatrix bitMatrix) {
    Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) {
        bitmap.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
      }
    }
    return bitmap;
  }

  @Override
  public void onResume() {
    // Only a resume after a pause retries the connection; the first resume after creation does
    // not.
    if (isPause) {
      isPause = false;
      scanAndConnect();
    }
    if (coronaView != null) {
      coronaView.resume();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    // Stops scanning and marks the pause, so scanAndConnect and its scan start are skipped until
    // onResume.
    isPause = true;
    if (coronaView != null) {
      coronaView.pause();
    }
    if (bleComponent != null) {
      bleComponent.scanLeDevice(false);
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Interrupting breaks the thread out of scanQueue.take, so it returns without connecting.
    if (connectThread != null && connectThread.isAlive()) {
      connectThread.interrupt();
    }
    // Nulled before the service is torn down so that the connect thread and deviceCallback see no
    // component and stop.
    bleComponent = null;
    if (coronaView != null) {
      coronaView.destroy();
    }
    if (mService != null) {
      mService.disconnect(null);
    }
    // Unregistration failures are logged and do not stop the teardown.
    try {
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dfuStatusReceiver);
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(UARTStatusChangeReceiver);
      getActivity().unregisterReceiver(nameReceiver);

    } catch (Exception ignore) {
      Logger.e(ignore.toString());
    }
    // onServiceDisconnected is not called on unbind, so mService is cleared by hand below after
    // stopping the service.
    getActivity().unbindService(mServiceConnection);
    if (mService != null) {
      mService.stopSelf();
      mService = null;
    }
    super.onDestroy();
  }

  /**
   * Binding is asynchronous with BIND_AUTO_CREATE, so mService and bleComponent stay null until
   * onServiceConnected. The service receiver is registered at once.
   */
  private void service_init() {
    Intent bindIntent = new Intent(getActivity(), BLEService.class);
    getActivity().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

    LocalBroadcastManager.getInstance(getActivity())
        .registerReceiver(UARTStatusChangeReceiver, makeGattUpdateIntentFilter());
  }

  /**
   * Lists every service action the receiver below handles.
   */
  private static IntentFilter makeGattUpdateIntentFilter() {
    final IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
    intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
    intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
    intentFilter.addAction(BLEService.ACTION_GATT_CLOSED);
    intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
    intentFilter.addAction(BLEService.ACTION_DATA_DEVICE_INFO);
    intentFilter.addAction(BLEService.ACTION_DATA_CRANK);
    intentFilter.addAction(BLEService.DEVICE_DOES_NOT_SUPPORT_UART);
    return intentFilter;
  }

  private final BroadcastReceiver UARTStatusChangeReceiver =
      new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (action == null) {
            return;
          }
          switch (action) {
            case BLEService.ACTION_GATT_CONNECTED:
              Logger.d("UART_CONNECT_MSG");
              mState = UART_PROFILE_CONNECTED;
              break;
            // Disconnect and close both report OFF through bleDisConnect, which also removes the
            // gatt from the service map.
            case BLEService.ACTION_GATT_DISCONNECTED:
              Logger.d("UART_DISCONNECT_MSG");
              {
                mState = UART_PROFILE_DISCONNECTED;
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleDisConnect(address);
              }
              break;
            case BLEService.ACTION_GATT_CLOSED:
              mState = UART_PROFILE_DISCONNECTED;
              {
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleDisConnect(address);
              }
              break;
            case BLEService.ACTION_GATT_SERVICES_DISCOVERED:
              if (mService == null) {
                return;
              }
              // Notifications are enabled first, then ON is reported. Two seconds later a crank
              // event with a fixed kt value is sent.
              mService.enableTXNotification();
              {
                String address = intent.getStringExtra(BLEService.GATT_ADDRESS);
                bleConnect(address);
                handler.postDelayed(
                    () ->
                        Utils.sendToCorona(
                            coronaView,
                            "pauseEvent",
                            new Pair<>("phase", "pause"),
                            new Pair<>("mode", "crank"),
                            new Pair<>(
                                "kt", "64000000")),
                    2000);
              }
              break;

            case BLEService.ACTION_DATA_CRANK:
              // Each byte becomes two lowercase hex digits, negatives included, so {0x0A, (byte)
              // 0xFF} gives "0aff".
              byte[] bytes = intent.getByteArrayExtra(BLEService.EXTRA_DATA);
              if (bytes != null) {
                StringBuilder builder = new StringBuilder();
                for (byte value : bytes) {
                  builder.append(String.format("%02x", value));
                }
                String ret = builder.toString();
                Logger.d("Crank Return:" + ret);
                Utils.sendToCorona(
                    coronaView,
                    "pauseEvent",
                    new Pair<>("phase", "pause"),
                    new Pair<>("mode", "crank"),
                    new Pair<>("kt", ret));
                // This particular reply additionally reports id_update_ok, the same event a
                // detected rename sends.
                if (ret.equalsIgnoreCase("0000aacc")) {
                  Utils.sendToCorona(
                      coronaView,
                      "pauseEvent",
                      new Pair<>("phase", "pause"),
                      new Pair<>("mode", "id_update_ok"));
                }
              }
              break;
            case BLEService.ACTION_DATA_DEVICE_INFO:
              Logger.d("ACTION_DATA_DEVICE_INFO:");
              if (intent.getExtras() != null) {
                // Each extra key is read as a DEV_INFO name. An unknown key makes valueOf throw,
                // which is logged, and the loop goes on with the next key.
                for (String key : intent.getExtras().keySet()) {
                  String value = intent.getStringExtra(key);
                  try {
                    String mode = null;
                    // Firmware and hardware replies are always forwarded. Name and type replies,
                    // and any other constant through the default branch, are forwarded only after
                    // the matching request flag is set. The raw value is parsed by
                    // getDeviceInfoMap.
                    switch (BLEService.DEV_INFO.valueOf(key)) {
                      case DEVICE_NAME:
                        if (askV1) {
                          mode = "BLE_ver1";
                          value = mService.getDeviceInfoMap(value).getDeviceName();
                        }
                        break;
                      case DEVICE_TYPE:
                        if (askV2) {
                          mode = "BLE_ver2";
                          value = mService.getDeviceInfoMap(value).getDeviceType();
                        }
                        break;
                      case FIRMWARE_VER:
                        mode = "BLE_ver3";
                        value = mService.getDeviceInfoMap(value).getFirmwareVer();
                        break;
                      case HARDWARE_VER:
                        mode = "BLE_ver4";
                        value = mService.getDeviceInfoMap(value).getHardwareVer();
                        break;
                      default:
                        if (askV1) {
                          mode = "BLE_ver1";
                          value = mService.getDeviceInfoMap(value).getDeviceName();
                        }
                    }
                    if (mode != null) {
                      // A null parsed value is sent as an empty string.
                      if(value == null) value = "";
                      Logger.d("%s = %s", key, value);
                      Utils.sendToCorona(
                          coronaView,
                          "pauseEvent",
                          new Pair<>("phase", "pause"),
                          new Pair<>("mode", mode),
                          new Pair<>("kt", value));
                    }
                  } catch (Exception e) {
                    Logger.e(e.getMessage());
                  }
                }
              }
              break;
            case BLEService.DEVICE_DOES_NOT_SUPPORT_UART:
              // The service found no UART on the device, so the scan and connect are retried for
              // the same wanted address.
              scanAndConnect();
              break;
            case BLEService.ACTION_DATA_AVAILABLE:
              break;
          }
        }
      };

  /**
   * Called with a new scan result, or with null to republish the table. Devices with no known BLE
   * type are left out. Each entry has name, rssi, uid, dType and a pair list such as "(A,B)", or
   * "()" when there are none.
   */
  private BleComponent.DeviceCallback deviceCallback =
      new BleComponent.DeviceCallback() {
        @Override
        public void call(BluetoothDevice device) {
          if (bleComponent != null && bleComponent.getDeviceList() != null) {
            // The address is queued once, so the connect thread waiting on scanQueue can wake.
            if (device != null && !scanQueue.contains(device.getAddress())) {
              scanQueue.add(device.getAddress());
            }
            JSONArray myList = new JSONArray();

            for (BluetoothDevice bluetoothDevice : bleComponent.getDeviceList()) {
              try {
                String address = bluetoothDevice.getAddress();
                BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(address);
                if (type == null) {
                  continue;
                }
                JSONObject obj = new JSONObject();
                obj.put("name", bleComponent.getLocalNameMap().get(address));
                obj.put("rssi", bleComponent.getRssiMap().get(address));
                obj.put("uid", address);
                obj.put("dType", BLEInfo.convertInfoStr(type));
                StringBuilder pairStr = new StringBuilder("(");
                List<String> pairIds = bleComponent.getPairIdMap().get(address);
                if (pairIds != null) {
                  for (String pairId : pairIds) {
                    if (pairStr.length() > 1) {
                      pairStr.append(",");
                    }
                    pairStr.append(pairId);
                  }
                }
                pairStr.append(")");
                obj.put("pair", pairStr);
                myList.put(obj);
              } catch (Exception ignored) {
              }
              // When the wanted device is listed, the table is not sent if there is no service,
              // the state is connected, or a gatt exists. Otherwise it is still sent after the
              // loop.
              if (bluetoothDevice.getAddress().equalsIgnoreCase(wantConnectAddress)) {
                bleComponent.scanLeDevice(false); // stop scan when device appear
                if (mService == null || mState == UART_PROFILE_CONNECTED
                    || mService.getGattByAddress(wantConnectAddress) != null) {
                  return;
                }
              }
            }
            Utils.sendToCorona(
                coronaView,
                "pauseEvent",
                new Pair<>("phase", "pause"),
                new Pair<>("mode", "BLE_table"),
                new Pair<>("kt", myList.toString()));
          }
        }
      };

  /**
   * Looks up the connected gatt, remembers its device for qrcode, and sends "ON,name,address,type"
   * under mode "BELConnant". A missing gatt throws inside the try and is only logged.
   */
  private void bleConnect(String address) {
    try {
      BluetoothDevice device = mService.getGattByAddress(address).getDevice();
      nowDevice = device;
      if (device != null) {
        BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(device.getAddress());
        String sendMsg =
            String.format(
                "ON,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
        Utils.sendToCorona(
            coronaView,
            "pauseEvent",
            new Pair<>("phase", "pause"),
            new Pair<>("mode", "BELConnant"),
            new Pair<>("kt", sendMsg));
      }
    } catch (Exception e) {
      Logger.e(e.getMessage());
    }
  }

  /**
   * Sends "OFF,name,address,type" under mode "BELConnant". Without a gatt the name is empty,
   * giving "OFF,,<address>,<type>". In both cases the gatt entry is then removed from the service
   * map.
   */
  private void bleDisConnect(String address) {
    try {
      BluetoothGatt bluetoothGatt = mService.getGattByAddress(address);
      if (bluetoothGatt != null) {
        BluetoothDevice device = bluetoothGatt.getDevice();
        if (device != null) {
          BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(device.getAddress());
          String sendMsg =
              String.format(
                  "OFF,%s,%s,%s", device.getName(), device.getAddress(), BLEInfo.convertInfoStr(type));
          Utils.sendToCorona(
              coronaView,
              "pauseEvent",
              new Pair<>("phase", "pause"),
              new Pair<>("mode", "BELConnant"),
              new Pair<>("kt", sendMsg));
        }
      } else {
        BLEInfo.BLE_TYPE type = bleComponent.getBleTypeHashMap().get(address);
        String sendMsg = String.format("OFF,%s,%s,%s", "", address, BLEInfo.convertInfoStr(type));
        Utils.sendToCorona(
            coronaView,
            "pauseEvent",
            new Pair<>("phase", "pause"),
            new Pair<>("mode", "BELConnant"),
            new Pair<>("kt", sendMsg));
      }
      mService.removeGattMap(address);
    } catch (Exception e) {
      Logger.e(e.getMessage());
    }
  }

  /**
   * Does nothing while paused, before the component exists, or with no wanted address. Otherwise
   * it checks the current device list for an exact address match and starts a scan when none is
   * found.
   */
  private void scanAndConnect() {
    Logger.d("ScanAndConnect %s", wantConnectAddress);
    if (isPause || bleComponent == null || wantConnectAddress == null) {
      return;
    }
    boolean found = false;
    for (BluetoothDevice device :
        bleComponent.getDeviceList()) {
      if (wantConnectAddress != null && wantConnectAddress.equals(device.getAddress())) {
        found = true;
        break;
      }
    }
    if (!found) {
      Logger.d("Address not found");
      bleComponent.scanLeDevice(true);
    }
    // Only one connect thread runs; the previous wait is interrupted before a new one starts.
    if (connectThread != null && connectThread.isAlive()) {
      connectThread.interrupt();
    }
    // Copied into a final local because the anonymous Runnable can only capture effectively final
    // variables, and found is reassigned above.
    boolean bleFind = found;
    Runnable connectTask =
        new Runnable() {
          @Override
          public void run() {
            if (!bleFind) {
              Logger.d("Wait scan result");
              String waitStr = null;
              try {
                // Block until the wanted address shows up in the scan results
                do {
                  // take blocks and never returns null, so the loop ends only on a match or on
                  // interruption. It compares against the current wantConnectAddress, so a newer
                  // request changes what is awaited.
                  waitStr = scanQueue.take();
                } while (waitStr != null && !waitStr.equals(wantConnectAddress));
              } catch (Exception e) {
                Logger.d("Stop Connect");
                return;
              }
            }
            Logger.d("Found Device");
            // onDestroy() may have run since the wait; the component is then gone and nothing is
            // connected.
            BleComponent component = bleComponent;
            if (component == null) {
              return;
            }
            // Scanning stops and the queue is emptied before connecting, so stale addresses do not
            // satisfy a later wait.
            component.scanLeDevice(false);
            scanQueue.clear();
            if (mService != null) {
              if (!mService.connect(wantConnectAddress)) {
                Logger.d("Connect Fail");
              }
            } else {
              // Without a service nothing is connected; the device table is republished instead.
              deviceCallback.call(null);
            }
          }
        };
    connectThread = new Thread(connectTask);
    connectThread.start();
  }

  /**
   * Only logs how many parts the command has; a null array is ignored.
   */
  private void processCommand(String[] commandSets) {
    if (commandSets != null) {
      Logger.d("Command:%d", commandSets.length);
    }
  }
}
