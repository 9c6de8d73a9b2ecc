package com.valvolin.trailmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.valvolin.trailmark.utils.SettingsConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    @Rule
    public final ServedData served = new ServedData();

    @Test
    public void startOpensHomeWithTheTabsAndStoresTheSettingsVersion() {
        served.put("content.example/data/appData_v1.0.0.json",
                "{\"app_info\": {\"app_version\": \"2.0.0\",}, \"monetization\": {\"interstitial_threshold\": 7}}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView navigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(5, navigation.getMenu().size());
        assertEquals(R.id.nav_home, navigation.getSelectedItemId());
        assertTrue(navigation.getBadge(R.id.nav_live).isVisible());
        ServedData.waitFor(() -> "2.0.0".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("app_version", "")));
        assertEquals(7, SettingsConfig.getCurrentSettings().interstitialThreshold);
    }
}
