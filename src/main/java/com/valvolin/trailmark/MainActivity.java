/*
 * Hosts the app's main screen. A bottom navigation bar and a favorites icon switch between tab
 * fragments kept in one container by hiding and showing them, and header icons open other screens
 * or a web page. On creation it starts the periodic settings update, which onDestroy stops,
 * initializes the ads helper and requests the remote configuration. That callback may clear the
 * shared cache and recreate the activity when the stored app version differs, or show an update
 * prompt. A chained permission flow then runs: runtime permissions (code 101), all files access
 * (102), then the battery optimization exemption (103), each started from the previous step's
 * result callback.
 */
package com.valvolin.trailmark;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.activities.DownloadsActivity;
import com.valvolin.trailmark.fragments.FavoritesFragment;
import com.valvolin.trailmark.fragments.HomeFragment;
import com.valvolin.trailmark.fragments.LiveTVFragment;
import com.valvolin.trailmark.fragments.MoviesFragment;
import com.valvolin.trailmark.fragments.TVShowsFragment;
import com.valvolin.trailmark.fragments.WatchlistFragment;
import com.valvolin.trailmark.utils.SettingsConfig;
import com.valvolin.trailmark.utils.UnityAdsManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    private BottomNavigationView bottomNavigationView;
    private FragmentManager fragmentManager;
    /**
     * The tab fragment currently shown. loadFragment compares against it by identity and hides it
     * before showing another. After recreation onCreate finds it again, and it stays null if no
     * visible fragment is in the container.
     */
    private Fragment activeFragment;
    private ImageView settingsIcon;
    private ImageView favoritesIcon;
    private ImageView downloadsIcon;
    private ImageView redirectSiteIcon;

    public int pendingMovieGenreId = -1;
    public int pendingTVGenreId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The auto-update started below is paired with stopAutoUpdate in onDestroy, so a
        // recreate() stops it and starts it again.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Start centralized settings auto-update
        SettingsConfig.startAutoUpdate();

        // Initialize Unity Ads
        UnityAdsManager.getInstance().initialize(this);

        // Fetch unified configuration from admin panel
        fetchConfigUrls();

        // Initialize views
        initializeViews();

        // Setup redirect site icon
        setupRedirectSiteIcon();

        // Setup settings icon
        setupSettingsIcon();

        // setupSettingsIcon uses settings_icon without a null check, so the layout must provide
        // it. The favorites, downloads and redirect icons are optional.
        setupFavoritesIcon();

        setupDownloadsIcon();

        // Setup bottom navigation
        setupBottomNavigation();

        // Set badge on LIVE menu item
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.nav_live);
        // The LIVE item always shows a red badge, and since no number is set it appears as a dot.
        badge.setBackgroundColor(ContextCompat.getColor(this,
                android.R.color.holo_red_dark));
        badge.setVisible(true);

        // Load initial fragment (Home)
        if (savedInstanceState == null) {
            // Home is added only on a fresh start, tagged "HOME" so the HOME tab can find and
            // reuse it. On a recreate the FragmentManager has already restored the earlier
            // fragments, so adding again would stack a second copy.
            activeFragment = new HomeFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, activeFragment, "HOME")
                    .commit();
        } else {
            // A recreated screen gets its tabs back: the one still shown in the container is the
            // active one (the image loader's own fragment is never a tab).
            for (Fragment fragment : fragmentManager.getFragments()) {
                // Hidden tabs are skipped because loadFragment hides every tab it leaves. If
                // several visible fragments sit in the container, the last one in the list wins.
                if (!fragment.isHidden() && fragment.getId() == R.id.fragment_container) activeFragment = fragment;
            }
        }

        // Check for Permissions (Storage & Notifications)
        checkPermissionsFlow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingsConfig.stopAutoUpdate();
    }

    /**
     * Results arrive through a callback. The recreate and dialog steps are posted with
     * runOnUiThread, while the prefs and cache work runs on whatever thread calls back.
     */
    private void fetchConfigUrls() {
        android.util.Log.d(TAG, "Fetching unified configuration from admin panel...");
        SettingsConfig.fetchSettingsFromGitHub(new SettingsConfig.SettingsCallback() {
            @Override
            public void onSuccess(SettingsConfig.SettingsData data) {
                android.util.Log.d(TAG, "Successfully fetched unified config.");
                
                // Update UnityAdsManager
                UnityAdsManager.getInstance().updateConfig(data);
                
                // The last seen config version is kept under "app_version" in the private
                // "AppPrefs" file.
                android.content.SharedPreferences prefs = getSharedPreferences("AppPrefs",
                        android.content.Context.MODE_PRIVATE);
                
                // Check for app version change and auto-refresh cache + layout
                String lastVersion = prefs.getString("app_version", "");
                String currentVersion = data.appVersion;
                
                // There are three cases. On a first run nothing is stored yet, so the version is
                // only saved below. If the stored version differs, e.g. "1.0" then "1.1", it saves
                // "1.1", clears the shared cache and recreates the screen, skipping the prompt. An
                // equal version changes nothing and goes on to the prompt check.
                if (!lastVersion.isEmpty() && !lastVersion.equals(currentVersion)) {
                    android.util.Log.d(TAG, "App version changed from " + lastVersion
                            + " to " + currentVersion + ". Auto-refreshing data...");
                    
                    // Save new version
                    prefs.edit().putString("app_version", currentVersion).apply();
                    
                    // 1. Clear existing helper singleton cache
                    com.valvolin.trailmark.utils.SharedDataManager.getInstance(MainActivity.this).clearCache();
                    
                    // 2. Recreate the activity on the UI thread
                    runOnUiThread(() -> {
                        // recreate() runs onDestroy and onCreate again with saved state, so the
                        // restored-tabs branch runs and the config is fetched once more. The
                        // version now matches, so no second recreate follows.
                        recreate();
                    });
                    
                    return; // Skip update dialog since we are actively reloading
                }
                
                if (lastVersion.isEmpty() || !lastVersion.equals(currentVersion)) {
                    prefs.edit().putString("app_version", currentVersion).apply();
                }
                // Show the update prompt when the config asks for it
                if (data.promptUpdate) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return; // rotated away or closed meanwhile
                        new com.google.android.material.dialog.MaterialAlertDialogBuilder(MainActivity.this)
                                .setTitle("Update Available")
                                .setMessage("A new version of the app is available. Please update to continue enjoying the best experience.")
                                .setCancelable(false)
                                .setPositiveButton("Update", (dialog, which) -> {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://site.example/download"));
                                    startActivity(browserIntent);
                                })
                                .setNegativeButton("Cancel", (dialog, which) -> {
                                    dialog.dismiss();
                                })
                                .show();
                    });
                }
            }

            @Override
            public void onError(String errorMessage) {
                // A failed fetch is only logged: UnityAdsManager is not updated, and neither the
                // version check nor the prompt runs.
                android.util.Log.e(TAG, "Failed to fetch unified config: " + errorMessage);
            }
        });
    }

    private void initializeViews() {
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        fragmentManager = getSupportFragmentManager();
        settingsIcon = findViewById(R.id.settings_icon);
        favoritesIcon = findViewById(R.id.favorites_icon);
        downloadsIcon = findViewById(R.id.downloads_icon);
        redirectSiteIcon = findViewById(R.id.redirect_site_icon);
    }

    private void setupRedirectSiteIcon() {
        // The catch covers a device with no app that can open the link, which would otherwise
        // crash in startActivity; the user sees a short toast instead.
        if (redirectSiteIcon != null) {
            redirectSiteIcon.setOnClickListener(v -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            android.net.Uri.parse("https://site.example/"));
                    startActivity(intent);
                } catch (Exception e) {
                    android.widget.Toast.makeText(this, "Unable to open link", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void setupDownloadsIcon() {
        if (downloadsIcon != null) {
            downloadsIcon.setOnClickListener(v -> {
                Intent intent = new Intent(MainActivity.this, DownloadsActivity.class);
                startActivity(intent);
            });
        }
    }

    private void setupSettingsIcon() {
        settingsIcon.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
        });
    }

    private void setupFavoritesIcon() {
        if (favoritesIcon != null) {
            favoritesIcon.setOnClickListener(v -> {
                // Looking up by tag reuses the fragment added on an earlier tap, so its state is
                // kept. Favorites is not a bottom navigation item, so the bar's selection is left
                // as it was.
                Fragment favFragment = fragmentManager.findFragmentByTag("FAVORITES");
                if (favFragment == null) {
                    favFragment = new FavoritesFragment();
                }
                loadFragment(favFragment, "FAVORITES");
            });
        }
    }

    private void setupBottomNavigation() {
        // Each tab reuses its tagged fragment if one exists. Returning true lets the bar mark the
        // item as selected; an id outside the five leaves fragment null and returns false, so the
        // selection does not move.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            Fragment fragment = null;
            String tag = null;
            
            if (item.getItemId() == R.id.nav_home) {
                tag = "HOME";
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) fragment = new HomeFragment();
            } else if (item.getItemId() == R.id.nav_movies) {
                tag = "MOVIES";
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) fragment = new MoviesFragment();
            } else if (item.getItemId() == R.id.nav_tvshows) {
                tag = "TVSHOWS";
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) fragment = new TVShowsFragment();
            } else if (item.getItemId() == R.id.nav_live) {
                tag = "LIVE";
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) fragment = new LiveTVFragment();
            } else if (item.getItemId() == R.id.nav_watchlist) {
                tag = "WATCHLIST";
                fragment = fragmentManager.findFragmentByTag(tag);
                if (fragment == null) fragment = new WatchlistFragment();
            }

            if (fragment != null) {
                loadFragment(fragment, tag);
                return true;
            }
            return false;
        });
    }

    private void loadFragment(Fragment fragment, String tag) {
        // Reselecting the tab already shown does nothing, so no empty transaction is committed.
        if (activeFragment == fragment) return;

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        
        // Hide current active fragment if exists
        if (activeFragment != null) {
            // Tabs are hidden, not replaced, so each visited fragment stays added with its views
            // and state. Example: with Home shown, a first tap on Movies hides Home and adds
            // Movies tagged "MOVIES"; tapping Home then hides Movies and shows the existing Home.
            transaction.hide(activeFragment);
        }
        
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment, tag);
        }
        
        // activeFragment is set before commit, which runs the transaction later, so the next call
        // already compares against the new fragment.
        activeFragment = fragment;
        transaction.commit();
    }

    public BottomNavigationView getBottomNavigationView() {
        return bottomNavigationView;
    }

    // --- STORAGE & NOTIFICATION PERMISSIONS FLOW ---

    private void checkPermissionsFlow() {
        // Both checks below go into one request under code 101. If nothing is missing, the flow
        // goes straight to the all files access step.
        List<String> permissionsToRequest = new ArrayList<>();

        // For Android 13+ to show notifications
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        // For Android versions < 30 (Legacy Storage)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (!permissionsToRequest.isEmpty()) {
            // The answer arrives in onRequestPermissionsResult, which moves on to the next step
            // whatever the user chose.
            ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[0]), 101);
        } else {
            // If basics are granted, check for "All Files Access" if on Android 11+
            checkManageStoragePermission();
        }
    }

    private void checkManageStoragePermission() {
        // From API 30, all files access is granted on a settings screen rather than through a
        // runtime prompt. Below 30, or when access is already granted, the flow skips to battery
        // optimization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                // The app-specific screen is tried first. If no activity handles it, starting it
                // throws, and the general all files access list opens instead, still under code
                // 102 so onActivityResult continues the chain.
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                    startActivityForResult(intent, 102);
                } catch (Exception e) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, 102);
                }
            } else {
                checkBatteryOptimization();
            }
        } else {
            checkBatteryOptimization();
        }
    }

    private void checkBatteryOptimization() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Nothing is launched when the app is already exempt or PowerManager is unavailable. Code
        // 103 ends the chain, because onActivityResult takes no action for it.
        if (powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 103);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not checked: granted or denied, the flow moves on to the all files
        // access step.
        if (requestCode == 101) {
            // After basic notification/storage request, try All Files Access on modern devices
            checkManageStoragePermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so the battery optimization step follows whatever the user
        // did on the settings screen.
        if (requestCode == 102) {
            // After All Files Access intent result, check Battery Optimization
            checkBatteryOptimization();
        }
    }
}
