/*
 * Lists the downloads held by a Fetch download manager and keeps the list current while the screen
 * is visible. onCreate builds Fetch with three concurrent downloads, parallel connections and
 * automatic retries, creates a DownloadAdapter over it and loads the list. onResume attaches a
 * listener that pushes each changed Download into the adapter on the UI thread, and onPause
 * detaches it; some callbacks also re-check whether the empty-state layout or the list should
 * show. The screen also asks for notification permission, offers to lift battery optimization and
 * checks storage access on each resume; Fetch is closed in onDestroy.
 */
package com.valvolin.trailmark.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valvolin.trailmark.R;
import com.valvolin.trailmark.adapters.DownloadAdapter;
import com.tonyodev.fetch2.AbstractFetchListener;
import com.tonyodev.fetch2.DefaultFetchNotificationManager;
import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Fetch;
import com.tonyodev.fetch2.FetchConfiguration;
import com.tonyodev.fetch2.FetchListener;
import com.tonyodev.fetch2.HttpUrlConnectionDownloader;
import com.tonyodev.fetch2core.Downloader;
import com.tonyodev.fetch2core.Func;

import java.util.List;

public class DownloadsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the adapter is built, and read later by the notification
     * manager, so both see the same instance.
     */
    private Fetch fetch;
    private DownloadAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout layoutEmptyState;
    private ImageView btnBack;
    /**
     * Set only on the pre-Android-11 path and never reset, so it lasts only for this activity
     * instance; a recreated screen asks again.
     */
    private boolean storagePermissionRequested;

    /**
     * Only registered between onResume and onPause. Callbacks that can move the list to or from
     * empty (queued, completed, error, cancelled) also re-run the empty check. Progress, pause and
     * resume only refresh the row. Removal and deletion reload the whole list because
     * updateDownload cannot drop a row.
     */
    private final FetchListener fetchListener = new AbstractFetchListener() {
        @Override
        public void onQueued(@NonNull Download download, boolean waitingOnNetwork) {
            runOnUiThread(() -> {
                adapter.updateDownload(download);
                updateEmptyStateVisibility();
            });
        }

        @Override
        public void onCompleted(@NonNull Download download) {
            runOnUiThread(() -> {
                adapter.updateDownload(download);
                updateEmptyStateVisibility();
            });
            // Scan downloaded file so it appears in public Downloads Gallery/File Explorer
            try {
                // Passes null MIME types and no callback, so the scanner infers the type and the
                // result is not observed; any exception is printed so a failed scan leaves the
                // listener running.
                MediaScannerConnection.scanFile(DownloadsActivity.this, 
                        new String[]{download.getFile()}, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(@NonNull Download download, @NonNull com.tonyodev.fetch2.Error error, @Nullable Throwable throwable) {
            runOnUiThread(() -> {
                adapter.updateDownload(download);
                updateEmptyStateVisibility();
            });
        }

        @Override
        public void onProgress(@NonNull Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
            runOnUiThread(() -> adapter.updateDownload(download));
        }

        @Override
        public void onPaused(@NonNull Download download) {
            runOnUiThread(() -> adapter.updateDownload(download));
        }

        @Override
        public void onResumed(@NonNull Download download) {
            runOnUiThread(() -> adapter.updateDownload(download));
        }

        @Override
        public void onCancelled(@NonNull Download download) {
            runOnUiThread(() -> {
                adapter.updateDownload(download);
                updateEmptyStateVisibility();
            });
        }

        @Override
        public void onRemoved(@NonNull Download download) {
            // A full reload rebuilds the adapter from Fetch's current downloads, so the removed
            // entry no longer appears.
            runOnUiThread(() -> loadDownloadsList());
        }

        @Override
        public void onDeleted(@NonNull Download download) {
            runOnUiThread(() -> loadDownloadsList());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloads);

        // Both prompts are raised before Fetch is built, so download setup does not depend on
        // their outcome.
        checkAndRequestNotificationPermission();
        checkAndRequestBatteryOptimizations();

        // Connect and read timeouts are 60000 ms, i.e. 60 seconds each.
        HttpUrlConnectionDownloader.HttpUrlConnectionPreferences httpUrlConnectionPreferences = new HttpUrlConnectionDownloader.HttpUrlConnectionPreferences();
        httpUrlConnectionPreferences.setConnectTimeout(60000);
        httpUrlConnectionPreferences.setReadTimeout(60000);

        // At most 3 downloads run at once, each split over parallel connections, with up to 10
        // automatic retries and a restart when the network comes back.
        FetchConfiguration fetchConfiguration = new FetchConfiguration.Builder(this)
                .setDownloadConcurrentLimit(3)
                .setHttpDownloader(new HttpUrlConnectionDownloader(httpUrlConnectionPreferences, Downloader.FileDownloaderType.PARALLEL))
                .setAutoRetryMaxAttempts(10)
                .enableRetryOnNetworkGain(true)
                .setNotificationManager(new DefaultFetchNotificationManager(this) {
                    @NonNull
                    @Override
                    public Fetch getFetchInstanceForNamespace(@NonNull String namespace) {
                        return fetch;
                    }
                })
                .build();
        fetch = Fetch.Impl.getInstance(fetchConfiguration);

        recyclerView = findViewById(R.id.recycler_view_downloads);
        layoutEmptyState = findViewById(R.id.layout_empty_state);
        btnBack = findViewById(R.id.btn_back);

        btnBack.setOnClickListener(v -> finish());

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Created after fetch is assigned because the adapter takes the instance.
        adapter = new DownloadAdapter(this, fetch);
        recyclerView.setAdapter(adapter);

        // Filled here and again in onResume, so the list is loaded twice on first start.
        loadDownloadsList();
    }

    private void checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Only Android 13 and later have this runtime permission. The request returns at
                // once under code 102, and setup continues while the dialog shows.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
            }
        }
    }

    /**
     * getDownloads answers asynchronously, so the result is applied through runOnUiThread. On an
     * empty result only visibility changes and the adapter keeps its old rows hidden; otherwise
     * the adapter's contents are replaced.
     */
    private void loadDownloadsList() {
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NonNull List<Download> downloads) {
                runOnUiThread(() -> {
                    if (downloads.isEmpty()) {
                        layoutEmptyState.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutEmptyState.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.updateDownloads(downloads);
                    }
                });
            }
        });
    }

    /**
     * Runs the same query as loadDownloadsList but only toggles visibility, leaving rows that
     * updateDownload already handled untouched.
     */
    private void updateEmptyStateVisibility() {
        fetch.getDownloads(new Func<List<Download>>() {
            @Override
            public void call(@NonNull List<Download> downloads) {
                runOnUiThread(() -> {
                    if (downloads.isEmpty()) {
                        layoutEmptyState.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        layoutEmptyState.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is attached before the async reload, so changes during the query still
        // reach the adapter.
        fetch.addListener(fetchListener);
        loadDownloadsList();
        
        // Auto-check/request storage permissions for direct Downloads folder saving
        if (!checkStoragePermission() && !storagePermissionRequested) {
            // Runs on every resume, so declining the All Files Access prompt brings it back each
            // time the screen returns. The runtime request below Android 11 is made once per
            // screen: its own dialog pauses and resumes the screen.
            requestStoragePermission();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detached so no callback touches views while paused; changes made meanwhile are picked up
        // by the reload in onResume.
        fetch.removeListener(fetchListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each creation builds its own Fetch instance, so this one is released with the screen.
        fetch.close();
    }

    private void checkAndRequestBatteryOptimizations() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dialog appears on every creation while the app is still battery-optimized; a missing
        // PowerManager skips it.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Background Downloads")
                    .setMessage("To ensure downloads continue reliably in the background without being paused, please disable battery optimization for this app.")
                    .setPositiveButton("Disable", (dialog, which) -> {
                        try {
                            // The package: URI targets this app. If no activity handles the
                            // intent, the exception is printed and nothing else happens.
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    })
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    /**
     * On Android 11 and later, access means All Files Access; below that, only the
     * WRITE_EXTERNAL_STORAGE grant is checked.
     */
    private boolean checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return writePermission == PackageManager.PERMISSION_GRANTED;
        }
    }

    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Storage Access Required")
                    .setMessage("To download files directly to your public Downloads folder, this app needs All Files Access permission. Please enable it in the next screen.")
                    .setPositiveButton("Grant", (dialog, which) -> {
                        // Opens this app's All Files Access page first; if that fails, falls back
                        // to the general list without a package URI.
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivity(intent);
                        } catch (Exception e) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } else {
            // Set before the request so the resume after the system dialog closes does not ask
            // again.
            storagePermissionRequested = true;
            // Uses request code 101 and asks for write and read together in one dialog.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 101);
        }
    }
}
