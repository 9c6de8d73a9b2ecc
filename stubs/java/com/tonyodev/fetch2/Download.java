// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2;

/** A download's record; listeners and getDownloads get copies taken at the moment. */
public class Download implements Cloneable {
    final int id;
    final String url;
    final String file;
    volatile Status status = Status.QUEUED;
    volatile Error error = Error.NONE;
    long downloaded;
    long total = -1;
    long bytesPerSecond;
    long etaInMilliSeconds = -1;
    int autoRetryAttempts;

    Download(Request request) {
        id = request.getId();
        url = request.getUrl();
        file = request.getFile();
    }

    Download copy() {
        try {
            return (Download) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }

    public Status getStatus() {
        return status;
    }

    public Error getError() {
        return error;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getTotal() {
        return total;
    }

    /** Percent done, or -1 while the size is unknown. */
    public int getProgress() {
        return total > 0 ? (int) (downloaded * 100 / total) : -1;
    }

    public long getDownloadedBytesPerSecond() {
        return bytesPerSecond;
    }

    public long getEtaInMilliSeconds() {
        return etaInMilliSeconds;
    }

    public int getAutoRetryAttempts() {
        return autoRetryAttempts;
    }
}
