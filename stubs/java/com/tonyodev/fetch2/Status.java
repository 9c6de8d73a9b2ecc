// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2;

public enum Status {
    NONE, QUEUED, DOWNLOADING, PAUSED, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
