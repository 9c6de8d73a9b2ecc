/*
 * Holds the fields of one TMDB result, filled through the no-argument constructor and setters, and
 * derives display values from them. getTitle falls back from title to name. getYear takes the
 * first four characters of whichever date is present. The URL getters join the image base, a size
 * segment and a stored path, and give null when the path is missing or empty.
 */
package com.valvolin.trailmark.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A TMDB movie or show. Passed as the "media_item" extra (Serializable) and stored in the
 * watchlist with Gson.
 */
public class MediaItem implements Serializable {
    /**
     * Nothing is inserted between base, size and path, so a stored path is expected to start with
     * a slash, as in the getPosterUrl example.
     */
    private static final String IMAGE_BASE_URL = "https://image.tmdb.org/t/p/";

    private int id;
    private String title;
    private String name;
    private String overview;
    private String posterPath;
    private String backdropPath;
    private String mediaType;
    private double voteAverage;
    private String releaseDate;
    private String firstAirDate;
    /**
     * Starts as an empty list rather than null, so a freshly built item always has a list to read;
     * the getter hands out this same list, not a copy.
     */
    private List<Integer> genreIds = new ArrayList<>();

    public MediaItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // TMDB gives shows a name only, so the name stands in for a missing title.
    public String getTitle() {
        return title != null ? title : name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public void setPosterPath(String posterPath) {
        this.posterPath = posterPath;
    }

    public void setBackdropPath(String backdropPath) {
        this.backdropPath = backdropPath;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public double getVoteAverage() {
        return voteAverage;
    }

    public void setVoteAverage(double voteAverage) {
        this.voteAverage = voteAverage;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public void setFirstAirDate(String firstAirDate) {
        this.firstAirDate = firstAirDate;
    }

    public List<Integer> getGenreIds() {
        return genreIds;
    }

    // The year of the release date, else of the first air date; "" when neither has one.
    public String getYear() {
        // A release date that is null or empty falls through to the first air date. For example, a
        // show with only firstAirDate 2019-03-08 gives 2019.
        String date = releaseDate != null && !releaseDate.isEmpty() ? releaseDate : firstAirDate;
        // A date shorter than four characters gives an empty year instead of making substring
        // throw.
        return date != null && date.length() >= 4 ? date.substring(0, 4) : "";
    }

    // For example getPosterUrl("w342") gives https://image.tmdb.org/t/p/w342/abc.jpg.
    public String getPosterUrl(String size) {
        return posterPath != null && !posterPath.isEmpty() ? IMAGE_BASE_URL + size + posterPath : null;
    }

    public String getBackdropUrl(String size) {
        return backdropPath != null && !backdropPath.isEmpty() ? IMAGE_BASE_URL + size + backdropPath : null;
    }
}
