// Stand-in for the Fetch download library (com.tonyodev.fetch2), not served by any registry here.
package com.tonyodev.fetch2;

public enum Error {
    NONE, REQUEST_NOT_SUCCESSFUL, CONNECTION_TIMED_OUT, UNKNOWN_IO_ERROR, REQUEST_WITH_FILE_PATH_ALREADY_EXIST
}
