// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2core;

/**
 * Holds only the type enum; the real interface is generic and declares the downloader's methods.
 */
public interface Downloader {
    enum FileDownloaderType {
        SEQUENTIAL, PARALLEL
    }
}
