// Replacement for the unserved Fetch library: the download of a request, as its listeners see it.
package com.tonyodev.fetch2;

public class Download {

    private final Request request;

    Download(Request request) {
        this.request = request;
    }

    public int getId() {
        return request.getId();
    }

    public String getUrl() {
        return request.getUrl();
    }

    public String getFile() {
        return request.getFile();
    }
}
