/*
 * Reuses the category grid and search whole; only the group name, shown in the title and search
 * hint, comes from the country slot.
 */
package com.valvolin.trailmark.activities;

import com.valvolin.trailmark.utils.TempDataManager;

/**
 * One country's channels, in the same grid and search as a category's. The country and channels
 * come from TempDataManager rather than the launching intent.
 */
public class CountryChannelsActivity extends CategoryChannelsActivity {

    @Override
    protected String groupName() {
        return TempDataManager.getInstance().getTempCountryName();
    }
}
