package tw.galbevel.watchdog.service;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

import tw.galbevel.watchdog.DeviceListActivity;

/**
 * The app's DFU service: the Nordic library does the update, this names the screen that its
 * notification opens.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DeviceListActivity.class;
    }
}
