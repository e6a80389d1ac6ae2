package com.talnerix.lagu.didikempot.lengkap;

/**
 * What a successful WebRequest found: the URL it ended at after redirects, the status and the
 * content type.
 */
public final class RequestResult {
    public final String url;
    public final int status;
    public final String contentType;

    public RequestResult(final String url, final int status, final String contentType) {
        this.url = url;
        this.status = status;
        this.contentType = contentType;
    }
}
