/*
 * Turns TMDB ids into player page addresses. The base address is read from the current settings on
 * every call, so a settings change applies to the next address built; buildEmbedHtml wraps such an
 * address in a full-size iframe.
 */
package com.valvolin.trailmark.utils;

import android.text.TextUtils;

/**
 * Builds the embed player addresses for TMDB movies and episodes, and the iframe snippet that the
 * players recognise.
 */
public class VidrockHelper {

    // The settings' vidrockApiEndpoint with one trailing slash stripped, e.g. "https://vidrock.ru".
    public static String getBaseUrl() {
        String baseUrl = SettingsConfig.getCurrentSettings().vidrockApiEndpoint;
        // A null or empty setting falls back to the same default host shown above.
        if (baseUrl == null || baseUrl.isEmpty()) {
            baseUrl = "https://vidrock.ru";
        }
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    // <base>/movie/{id}
    public static String buildMovieUrl(int id) {
        return getBaseUrl() + "/movie/" + id;
    }

    // <base>/tv/{id}/{season}/{episode}, e.g. /tv/12/1/3
    public static String buildTvUrl(int id, int season, int episode) {
        return getBaseUrl() + "/tv/" + id + "/" + season + "/" + episode;
    }

    // The URL is HTML-escaped in the src attribute, as EmbedsParser writes it.
    public static String buildEmbedHtml(String url) {
        // htmlEncode turns quotes and ampersands into entities, so a URL containing & or a double
        // quote cannot end the src attribute early.
        return "<iframe src=\"" + TextUtils.htmlEncode(url) + "\" width=\"100%\" height=\"100%\" frameborder=\"0\" allowfullscreen></iframe>";
    }
}
