package com.valvolin.trailmark.utils;

import com.valvolin.trailmark.models.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder for channel lists passed between screens. Apart from getInstance, its fields
 * are read and written without synchronization.
 */
public class TempDataManager {
    private static TempDataManager instance;
    
    // Single category/country data
    private String tempCategoryName;
    private List<Channel> tempChannels;
    private String tempCountryName;
    
    // Search results data
    private List<Channel> tempSearchChannels;
    
    private TempDataManager() {}
    
    public static synchronized TempDataManager getInstance() {
        if (instance == null) {
            instance = new TempDataManager();
        }
        return instance;
    }
    
    // Store single category data
    public void setCategoryData(String categoryName, List<Channel> channels) {
        this.tempCategoryName = categoryName;
        // Stores the caller's list itself, unlike setCountryData, which keeps a copy, so later
        // changes to the passed list are visible here.
        this.tempChannels = channels;
        this.tempCountryName = null; // Clear country data
    }
    
    // Store single country data
    public void setCountryData(String countryName, List<Channel> channels) {
        this.tempCountryName = countryName;
        this.tempChannels = channels != null ? new ArrayList<>(channels) : new ArrayList<>();
        this.tempCategoryName = null; // Clear category data
    }
    
    // Store search results data
    public void setSearchData(List<Channel> channels) {
        this.tempSearchChannels = channels;
    }
    
    // Get search results data
    public List<Channel> getSearchData() {
        return tempSearchChannels;
    }
    
    public List<Channel> getTempChannels() {
        // Search results take priority over category or country data. The setters for those do not
        // clear the search data, so clearData is needed to fall back to them. Always returns a
        // copy and never null.
        if (tempSearchChannels != null) {
            // Return search results if available
            return new ArrayList<>(tempSearchChannels);
        }
        // Return single category/country if available
        return tempChannels != null ? new ArrayList<>(tempChannels) : new ArrayList<>();
    }
    
    public String getTempCategoryName() {
        return tempCategoryName;
    }
    
    public String getTempCountryName() {
        return tempCountryName;
    }
    
    // Clear all temporary data
    public void clearData() {
        tempCategoryName = null;
        tempCountryName = null;
        tempChannels = null;
        tempSearchChannels = null;
    }
}
