/*
 * Collects app and device details and posts them, with an event type and an optional placement, to
 * a plugin beacon through the Lua runtime's network.request. App label, version and Android ID are
 * read on the UI thread into static fields, which hold "unknown" until that read finishes. The
 * first send waits 2000 ms to give that read time; later sends are posted with no delay. The
 * request is built on the Lua thread via the runtime task dispatcher, with the device data packed
 * into a Device-Info header.
 */
package com.ansca.corona;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Sends plugin events together with device information to the plugin beacon endpoint.
 */
public class CoronaBeacon 
{	
	private static final String beaconApiEndpoint = "https://monetize-api.coronalabs.com/v1/plugin-beacon.json";
	
	/**
	 * Values callers pass as eventType; sendDeviceDataToBeacon does not check that eventType is
	 * one of them.
	 */
	public static final String REQUEST = "request";
	public static final String IMPRESSION = "impression";
	public static final String DELIVERY = "delivery";
	
	/**
	 * Set only after every field below was filled, so a failed lookup leaves it false and the next
	 * send tries again.
	 */
	private static boolean didGetInfo = false;
	private static String androidId = "unknown";
	private static String appLabel = "unknown";
	private static String appVersion = "unknown";
	
	/**
	 * Does nothing when no Corona activity exists, leaving the fields "unknown" and didGetInfo
	 * false. The work runs later on the UI thread, the caller does not wait for it, and a failed
	 * package lookup is rethrown there as an unchecked exception.
	 */
	private static void getDeviceInfo()
	{
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() 
				{
					Context context = CoronaEnvironment.getApplicationContext();
					
					try {
						PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
						appVersion = pinfo.versionName;
	
						PackageManager packageManager = context.getApplicationContext().getPackageManager();
						ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
						
						if (applicationInfo != null) {
							 CharSequence applicationLabel = packageManager.getApplicationLabel(applicationInfo);
							 if (applicationLabel != null) {
								 appLabel = applicationLabel.toString();
							 }
						}
					   
					    androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 

					    didGetInfo = true;
					    
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			});
		}
	}
	
	/**
	 * Sends device data to the beacon endpoint through Lua's network.request.
	 */
	public static int sendDeviceDataToBeacon(final CoronaRuntimeTaskDispatcher runtimeTaskDispatcher, final String pluginName, 
			final String pluginVersion, final String eventType, final String placementId, final JavaFunction networkListener)
	{
		// Without the INTERNET permission nothing is sent and 0 is returned, before any argument
		// check runs.
		if(CoronaEnvironment.getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
			return 0;
		}
		
		if (pluginName == null) {
			throw new IllegalArgumentException("ERROR: Plugin name cannot be null. This should match your plugins name, i.e. plugin.myplugin");
		}
		
		if (pluginVersion == null) {
			throw new IllegalArgumentException("ERROR: Plugin version cannot be null. This should match your plugins version number, i.e. 1.0");
		}

		if (eventType == null) {
			throw new IllegalArgumentException("ERROR: eventType cannot be null. This should be one of the following strings: 'request', 'impression' or 'delivery'");
		}
		
		// The 2000 ms is a fixed wait, not a wait on getDeviceInfo; if that read takes longer, the
		// header carries "unknown" values.
		final long delay;
		if (!didGetInfo) {
			getDeviceInfo();
			delay = 2000;
		}
		else {
			delay = 0;
		}
		
		// new Handler() binds to the calling thread's Looper, so callers must be on a thread that
		// has one; the delayed runnable runs there and then hands the Lua work to the runtime
		// thread.
		Handler handler = new Handler();

	    handler.postDelayed(new Runnable() {
	    	public void run() {
			    runtimeTaskDispatcher.send(new CoronaRuntimeTask() {
					@Override
					public void executeUsing(CoronaRuntime runtime) {
						try {
							LuaState L = runtime.getLuaState();
							String platformName = "Android"; 
							
							if (Build.MANUFACTURER.equals("Amazon")){
								platformName = "Amazon";
							}
							
							Context context = CoronaEnvironment.getApplicationContext();
							
							// Stack: display, then pixelWidth; pop(1) keeps display for the second
							// getField, and pop(2) removes pixelHeight and display together.
							L.getGlobal("display");
							L.getField(-1, "pixelWidth");
							int pixelWidth = (int) L.toNumber(-1);
							L.pop(1);
							L.getField(-1, "pixelHeight");
							int pixelHeight = (int) L.toNumber(-1);
							L.pop(2);
							
							String deviceData = "";
							
							HashMap<String, String> map = new HashMap<String,String>();
							map.put("app_name", appLabel);
							map.put("app_version", appVersion);
							map.put("app_bundle_id", context.getPackageName());
							map.put("device_manufacturer", Build.MANUFACTURER);
							map.put("device_model", Build.MODEL);
							// For example, 1080 and 1920 give "1080x1920".
							map.put("device_resolution", String.format("%dx%d", pixelWidth, pixelHeight));
							map.put("os_name", platformName);
							map.put("os_version", Integer.toString(Build.VERSION.SDK_INT));
							map.put("android_id", androidId);
							map.put("sdk_version", "1.0");
							map.put("sdk_platform", "corona");
							map.put("name", pluginName);
							map.put("version", pluginVersion);
							
							// Joins entries as key=value; in HashMap order, which is unspecified,
							// with values unescaped. The map always holds 13 entries, so the
							// string is never empty when the trailing ';' is cut: "a=1;b=2;"
							// becomes "a=1;b=2".
							for (String mapKey : map.keySet()) {
								deviceData += String.format("%s=%s;", mapKey, map.get(mapKey));
							}
							
							deviceData = deviceData.substring(0, deviceData.length() - 1);
							
							// eventType goes in as given, while placementId is URL-encoded and
							// added only when present.
							String url = beaconApiEndpoint + "?event=" + eventType;

							if (placementId != null) {
								url += "&placement=" + URLEncoder.encode(placementId, "UTF-8");
							}
							
							// After the pushes below the stack holds: network, request, url,
							// "POST", listener, params table, headers table.
							L.getGlobal("network");
							L.getField(-1, "request");
							
							L.pushString(url);
							L.pushString("POST");
							L.pushJavaFunction(networkListener);
							L.newTable();
							L.newTable();

							// setup headers
							L.pushString("application/json");
							// Each setField(-2, …) pops the top value into the headers table; the
							// last one pops headers into params as its "headers" field.
							L.setField(-2, "Content-Type");
							L.pushString(deviceData);
							L.setField(-2, "Device-Info" );
							L.setField(-2, "headers");
							
							// Calls request with the four values above it and no results, leaving
							// the network table, which pop(1) removes.
							L.call(4, 0);
							L.pop(1);
						}
						catch (Exception e) {
							// Errors while building or issuing the request are printed and not
							// passed on.
							e.printStackTrace();
						}
					}
				});
			}
	    }, delay);

		// Always 0, whether the request was scheduled or skipped.
		return 0;
	}
}
