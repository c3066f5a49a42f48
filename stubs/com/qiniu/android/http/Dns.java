/*
 * Stand-in for the Qiniu Android SDK's upload client (com.qiniu.android.storage and the types it
 * takes): the only version a registry serves, 7.3.15, is built on OkHttp 3 internals that OkHttp 4,
 * which the app's own code needs, no longer has. Written from the callers: the resolver the
 * uploader asks for a host's addresses.
 */
package com.qiniu.android.http;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

public interface Dns {
    List<InetAddress> lookup(String hostname) throws UnknownHostException;
}
