/*
 * Shows the settings screen: a version label plus cards that open two links and share the app.
 * onCreate inflates the layout, looks up the views, then loadSettings fills them first from the
 * settings SettingsConfig currently holds, and again when the remote fetch succeeds. settingsData
 * is the one shared state: updateUI reads it when binding, and the click handlers read it again
 * each time they are tapped.
 */
package com.valvolin.trailmark;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.valvolin.trailmark.utils.SettingsConfig;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";

    private TextView appVersionText;
    private CardView telegramCard;
    private CardView donateCard;
    private CardView shareCard;

    private SettingsConfig.SettingsData settingsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Views must be looked up before loadSettings runs, because updateUI writes to
        // appVersionText and the cards straight away.
        initializeViews();
        loadSettings();
    }

    private void initializeViews() {
        appVersionText = findViewById(R.id.app_version_text);
        telegramCard = findViewById(R.id.telegram_card);
        donateCard = findViewById(R.id.donate_card);
        shareCard = findViewById(R.id.share_card);

        // Back button
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }

    private void loadSettingsData() {
        SettingsConfig.fetchSettingsFromGitHub(new SettingsConfig.SettingsCallback() {
            @Override
            public void onSuccess(SettingsConfig.SettingsData result) {
                // The result is applied through runOnUiThread, since updateUI changes view text
                // and click listeners.
                runOnUiThread(() -> {
                    settingsData = result;
                    updateUI();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> {
                    Log.e(TAG, "Failed to load settings: " + error);
                    Toast.makeText(SettingsActivity.this, "Failed to load settings", Toast.LENGTH_SHORT).show();
                    // Fall back to the default settings
                    settingsData = SettingsConfig.getDefaultSettings();
                    updateUI();
                });
            }
        });
    }

    private void updateUI() {
        // Returns without touching any view when no settings are held, so a null from
        // getCurrentSettings leaves the views as inflated.
        if (settingsData == null) return;

        // App version
        appVersionText.setText("Version " + settingsData.appVersion);

        // Telegram channel
        telegramCard.setOnClickListener(v -> openUrl(settingsData.telegramChannelLink));

        // Donate
        donateCard.setOnClickListener(v -> openUrl(settingsData.donateLink));

        // Share app
        shareCard.setOnClickListener(v -> shareApp());
    }

    private void loadSettings() {
        // Show the current settings immediately
        settingsData = SettingsConfig.getCurrentSettings();
        updateUI();
        
        // Update from GitHub in background
        SettingsConfig.fetchSettingsFromGitHub(new SettingsConfig.SettingsCallback() {
            @Override
            public void onSuccess(SettingsConfig.SettingsData data) {
                // A successful fetch replaces the settings already shown. The error path below
                // posts nothing to the UI thread because it only writes a log line.
                runOnUiThread(() -> {
                    settingsData = data;
                    updateUI();
                });
            }

            @Override
            public void onError(String error) {
                Log.e(TAG, "Background settings update failed: " + error);
                // Keep using the settings already shown
            }
        });
    }

    private void openUrl(String url) {
        // Null or empty links are ignored without feedback. Any exception while starting the view
        // intent, such as no installed app handling the URI, shows a toast instead of crashing the
        // screen.
        if (url != null && !url.isEmpty()) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void shareApp() {
        if (settingsData != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The shared text is shareText, a newline, then shareUrl, and the chooser lets the
            // user pick the target app.
            shareIntent.putExtra(Intent.EXTRA_TEXT, 
                settingsData.shareText + "\n" + settingsData.shareUrl);
            startActivity(Intent.createChooser(shareIntent, "Share App"));
        }
    }

}
