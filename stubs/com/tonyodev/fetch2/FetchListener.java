// Replacement for the unserved Fetch library: told when a download completes or fails.
package com.tonyodev.fetch2;

public interface FetchListener {
    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);
}
