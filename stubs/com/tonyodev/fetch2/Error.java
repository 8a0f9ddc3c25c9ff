// Replacement for the unserved Fetch library: why a download failed.
package com.tonyodev.fetch2;

public enum Error {
    /** The server answered with a status other than 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** Connecting, reading or writing the file failed. */
    UNKNOWN_IO_ERROR,
    /** The Fetch instance was closed before the request was enqueued. */
    FETCH_CLOSED
}
