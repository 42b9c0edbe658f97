package tw.galbevel.watchdog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import tw.galbevel.watchdog.fragement.CoronaFragment;
import tw.galbevel.watchdog.fragement.UpdateFragment;

/**
 * The launcher: shows UpdateFragment, which hands over to the Corona screen through startCorona().
 */
public class MainActivity extends AppCompatActivity {
    private static final int REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // BLE scans find nothing without the location permission on Android 6 and later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new UpdateFragment())
                    .commit();
        }
    }

    /**
     * UpdateFragment calls this from its update thread, so the change goes to the UI thread.
     */
    public void startCorona() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new CoronaFragment())
                        .commitAllowingStateLoss();
            }
        });
    }
}
