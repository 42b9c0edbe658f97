/*
 * Shows a progress screen while it fetches a JSON update index, downloads each listed resource
 * whose md5 differs from the one last stored, and unpacks the corona archive into app storage.
 * onCreate starts a background HandlerThread and posts one message so that processUpdate runs
 * there, and every view change is posted back to the main-thread handler. Downloads run on
 * OkHttp's own threads, and one CountDownLatch per handled key lets the background thread wait for
 * all of them. After that, or after any caught exception, updateEnd hands control to the host
 * activity.
 */
package tw.galbevel.watchdog.fragement;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.galbevel.watchdog.Logger;
import tw.galbevel.watchdog.MainActivity;
import tw.galbevel.watchdog.R;

public class UpdateFragment extends Fragment {
    private static final String UPDATE_DEV_URL = "https://www.vendor.example/watchdogguestbk/updateinfo.json";
    private static final String UPDATE_URL = "https://www.vendor.example/watchdogguest/updateinfo.json";
    /**
     * A system property of this name points the update index at another address, such as a
     * server on this machine; without it UPDATE_URL is used.
     */
    public static final String UPDATE_URL_PROPERTY = "watchdog.update.url";
    /**
     * Only keys in this list are acted on; any other key in the index is skipped.
     */
    private static final List UPDATE_LIST = Arrays.asList("corona");
    private static final String CORONA = "corona";
    private Handler mainHandler;
    private HandlerThread handlerThread ;
    private ProgressBar progressBar ;
    private TextView msgTxt ;


    private ConcurrentHashMap<Long, String> updateMap = new ConcurrentHashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runnables posted here run on the main thread, which is the thread allowed to touch
        // views.
        mainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                processMain(inputMessage) ;
            }
        };

        // The index request uses the blocking execute(), so processUpdate has to run on this
        // thread and not on the main thread.
        handlerThread = new HandlerThread("UpdateThread");
        handlerThread.start();

        Handler backHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {
                processUpdate(inputMessage) ;
            }
        };

        // The message carries nothing; it only makes processUpdate run once on the background
        // looper.
        backHandler.sendEmptyMessage(0) ;

    }


    /**
     * Receives messages sent to mainHandler. It does nothing, because the code only posts
     * Runnables to that handler.
     */
    public void processMain(Message message) {

    }

    /**
     * Expects the index to be a JSON array of objects, each mapping a resource key to an object
     * with optional url and md5 fields. A download happens only when url is present and md5
     * differs from the value stored under the key in the UPDATE_INFO preferences. The stored value
     * is written only after the digest matches and the unpack has finished.
     */
    public void processUpdate(Message message)  {
        // Allows 3 s to connect and 10 s per read. The same client is reused for the file
        // downloads.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(System.getProperty(UPDATE_URL_PROPERTY, UPDATE_URL))
                .build();


        mainHandler.post(()-> msgTxt.setText("Check Update"));

        try (Response response = client.newCall(request).execute()) {
            // Any status other than 200 skips straight to updateEnd.
            if ( response.code() == 200 ) {

                // Throws if the fragment is detached; the catch below then logs the error and the
                // update ends.
                SharedPreferences sharedPreferences = Objects.requireNonNull(getActivity()).getSharedPreferences("UPDATE_INFO",Context.MODE_PRIVATE);

                if ( response.body() != null ) {

                    // totalSize, currentSize and lastUpdate are shared by every download, so the
                    // progress bar shows their combined progress.
                    List<CountDownLatch> latches = new ArrayList<>();
                    AtomicLong totalSize = new AtomicLong(0);
                    AtomicLong currentSize = new AtomicLong(0);
                    AtomicLong lastUpdate= new AtomicLong(0);

                    JSONArray jsonArray = new JSONArray(response.body().string());

                    // If the unpacked folder is missing, the stored corona md5 is removed, so the
                    // archive is downloaded again even when it has not changed.
                    if ( (getContext() != null) && !new File(getContext().getFilesDir(),"coronaResources/WatchDogGuestOTA").exists() ) {
                        sharedPreferences.edit().remove(CORONA).apply();
                    }

                    for ( int i = 0 ; i < jsonArray.length() ; i++ ) {
                        JSONObject job = jsonArray.getJSONObject(i) ;
                        Iterator<String> iterator = job.keys();
                        while ( iterator.hasNext() ) {
                            String key = iterator.next() ;

                            if ( UPDATE_LIST.indexOf(key) == -1 ) continue ;

                            // Every handled key gets a latch. It is counted down at once when
                            // nothing is downloaded, or when that key's download finishes.
                            CountDownLatch latch = new CountDownLatch(1) ;
                            latches.add( latch) ;

                            JSONObject keyJob = job.getJSONObject(key);
                            // The index md5 is lowercased to match the lowercase hex built from
                            // the digest. A missing md5 becomes the empty string.
                            String md5 = keyJob.has("md5") ? keyJob.getString("md5").toLowerCase() : "" ;

                            // getString returns "md5" when nothing is stored, so a first run
                            // downloads unless the index md5 is that same text.
                            if ( keyJob.has("url") && !md5.equals(sharedPreferences.getString(key,"md5"))) {
                                mainHandler.post(()->{
                                    progressBar.setVisibility(ProgressBar.VISIBLE);
                                    msgTxt.setText("Data updating...");
                                });
                                String url = keyJob.getString("url");
                                Uri updateURI = Uri.parse(url);
                                Request fileRequest = new Request.Builder().url(url).build();
                                // enqueue returns at once, and the callbacks run on OkHttp's
                                // threads, so this loop moves on to the next key without waiting.
                                client.newCall(fileRequest).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        // A failed request counts down its latch without touching
                                        // any file or the stored md5.
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        // The response is closed and the latch counted down even
                                        // when the download or the unpacking throws, so the
                                        // update still ends.
                                        try {
                                            if ( getContext() != null ) {
                                                MessageDigest digest = null ;
                                                try {
                                                    // If MD5 is unavailable, the digest stays null: the
                                                    // file is saved but never checked or unpacked, and
                                                    // no md5 is stored.
                                                    digest = MessageDigest.getInstance("md5");
                                                } catch (NoSuchAlgorithmException e) {
                                                    Logger.e(e.getMessage());
                                                }

                                                File dir = new File(getContext().getCacheDir(), "ota");
                                                // mkdirs returns false when the folder already
                                                // exists, so isDirectory covers that case.
                                                if (dir.mkdirs() || dir.isDirectory()) {
                                                    // getName keeps only the final name part, so the
                                                    // file lands directly in the ota cache folder.
                                                    File saveFile = new File(dir, new File(updateURI.getLastPathSegment()).getName());
                                                    byte[] buffer = new byte[64];
                                                    if ( response.isSuccessful() && response.body() != null ) {

                                                        totalSize.addAndGet(response.body().contentLength());
                                                        mainHandler.post(() -> progressBar.setMax(100));
                                                        try (InputStream is = response.body().byteStream();
                                                             FileOutputStream fos = new FileOutputStream(saveFile)) {
                                                            while (true) {
                                                                int cnt = is.read(buffer, 0, buffer.length);
                                                                if (cnt == -1) break;
                                                                fos.write(buffer, 0, cnt);
                                                                if ( digest != null ) digest.update(buffer, 0, cnt);
                                                                currentSize.addAndGet(cnt);
                                                                // Progress is posted at most about every 100 ms, so
                                                                // that each 64-byte read does not queue work on the
                                                                // main thread.
                                                                if (System.currentTimeMillis() - lastUpdate.get() > 100) {
                                                                    lastUpdate.set(System.currentTimeMillis());
                                                                    mainHandler.post(() -> {
                                                                        progressBar.setIndeterminate(false);
                                                                        // For example, 1,024 bytes read out of 4,096 gives
                                                                        // 25 on the 0 to 100 scale set just above.
                                                                        progressBar.setProgress((int) ((double) (currentSize.get()) / totalSize.get() * 100.0));
                                                                    });
                                                                }
                                                            }
                                                        }
                                                    }
                                                    if ( digest != null ) {
                                                        byte[] digestBytes = digest.digest();
                                                        StringBuilder builder = new StringBuilder();
                                                        for ( byte b : digestBytes )
                                                            builder.append(String.format("%02x", b));
                                                        // On a mismatch the file is deleted and the stored
                                                        // md5 is left alone, so the next run tries the
                                                        // download again.
                                                        if (!builder.toString().equals(md5)) {
                                                            if ( !saveFile.delete() ) {
                                                                Logger.d("Delete Fail");
                                                            }
                                                        } else {
                                                            if ( CORONA.equals(key) ) {
                                                                File dirCorona = new File(getContext().getFilesDir(), "coronaResources/WatchDogGuestOTA");
                                                                // Old contents are cleared before unpacking, so
                                                                // files that are no longer in the archive do not
                                                                // stay behind.
                                                                if (dirCorona.exists()) {
                                                                    clearDir(dirCorona);
                                                                }
                                                                if (dirCorona.mkdirs() || dirCorona.isDirectory()) {
                                                                    try (ZipInputStream zis = new ZipInputStream(new FileInputStream(saveFile))) {
                                                                        ZipEntry ze;
                                                                        while ((ze = zis.getNextEntry()) != null) {
                                                                            File f = new File(dirCorona, ze.getName());
                                                                            // Entries whose canonical path falls outside the
                                                                            // target folder, such as a name containing ../, are
                                                                            // skipped without being written.
                                                                            if (!isWithinDir(dirCorona, f)) {
                                                                                zis.closeEntry();
                                                                                continue;
                                                                            }
                                                                            if (ze.isDirectory()) {
                                                                                if (!f.isDirectory() && !f.mkdirs()) {
                                                                                    Logger.d("Mkdir Fail");
                                                                                }
                                                                            } else {
                                                                                // Opening with append false overwrites any file of
                                                                                // the same name.
                                                                                try (FileOutputStream fout = new FileOutputStream(f, false)) {
                                                                                    while (true) {
                                                                                        int cnt = zis.read(buffer);
                                                                                        if (cnt == -1) break;
                                                                                        fout.write(buffer, 0, cnt);
                                                                                    }
                                                                                    zis.closeEntry();
                                                                                }
                                                                            }
                                                                        }
                                                                        // The archive is removed and its md5 stored only
                                                                        // after every entry has been written. If an
                                                                        // exception happens earlier, the old md5 stays, and
                                                                        // the next run tries again.
                                                                        if ( !saveFile.delete() ) {
                                                                            Logger.d("Delete Fail");
                                                                        }
                                                                        sharedPreferences.edit()
                                                                                .putString(key,md5)
                                                                                .apply();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } finally {
                                            // These run on every path out of the try, so the
                                            // connection is released and the waiting thread is
                                            // released once for this key.
                                            response.close();
                                            latch.countDown();
                                        }
                                    }
                                });
                            }  else {
                                latch.countDown();
                            }
                            response.close();

                        }
                    }
                    // Blocks the background thread until every latch has been counted down; each
                    // branch above does this exactly once per key.
                    for (  CountDownLatch  latch : latches ) {
                        latch.await();
                    }

                    // Fills the bar once all downloads have ended, whether or not they succeeded.
                    mainHandler.post(()->{
                        progressBar.setProgress(progressBar.getMax());
                    });

                    Logger.d("Update End");
                }
            }
        } catch ( Exception e) {
            // Network, JSON and file errors all end up here and are only logged.
            Logger.d("Error:%s",e.getMessage());
        }
        // Runs after a finished update or after any caught exception, so the app moves on either
        // way.
        updateEnd();

    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These views are used by the Runnables posted from the background thread.
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        msgTxt = view.findViewById(R.id.msgTxt);
        return view ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the background looper. A processUpdate call that is already running still
        // continues to its end.
        handlerThread.quit();
    }

    /**
     * Calls startCorona only when the host is a MainActivity; with any other host, or no host,
     * nothing happens.
     */
    private void updateEnd() {
        if ( getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).startCorona();
        }
    }


    /**
     * Compares canonical paths, which resolve .. segments and links. The added separator stops a
     * sibling such as WatchDogGuestOTA2 from counting as inside WatchDogGuestOTA.
     */
    private static boolean isWithinDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Deletes depth-first, because a folder can only be deleted once it is empty. Delete failures
     * are ignored.
     */
    public static void clearDir(File file) {
        if (file.isDirectory()) {
            for (File f: file.listFiles()) clearDir(f);
        }
        file.delete();
    }
}
