/*
 * Stand-in for the Qiniu Android SDK's upload client (see UploadManager): the upload hosts to
 * post to, in order (host or host:port).
 */
package com.qiniu.android.common;

public final class FixedZone {
    public final String[] upDomains;

    public FixedZone(String[] upDomains) {
        this.upDomains = upDomains.clone();
    }
}
