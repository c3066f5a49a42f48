// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid): the WebDAV client interface,
// with the calls the cloud storage makes. OkHttpSardine does the work over OkHttp.
package com.thegrizzlylabs.sardineandroid;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface Sardine {

    /** Basic credentials, sent when the server asks for them. */
    void setCredentials(String username, String password);

    /** PROPFIND with Depth 1: the resource itself first, then its direct children. */
    List<DavResource> list(String url) throws IOException;

    /** GET; the caller closes the stream. */
    InputStream get(String url) throws IOException;

    /** PUT of a local file's content. */
    void put(String url, File localFile, String contentType) throws IOException;

    /** DELETE (a collection with everything in it). */
    void delete(String url) throws IOException;

    /** MKCOL. */
    void createDirectory(String url) throws IOException;

    /** MOVE to another URL on the same server. */
    void move(String sourceUrl, String destinationUrl, boolean overwrite) throws IOException;

    /** true when the resource is there, false when the server answers 404. */
    boolean exists(String url) throws IOException;
}
