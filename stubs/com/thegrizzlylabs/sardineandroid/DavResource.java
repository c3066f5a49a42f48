// Stand-in for sardine-android (com.thegrizzlylabs.sardineandroid): one entry of a PROPFIND
// multistatus answer, as OkHttpSardine.list parses it.
package com.thegrizzlylabs.sardineandroid;

import java.net.URI;
import java.net.URISyntaxException;

public class DavResource {

    private final String href;
    private final boolean directory;

    public DavResource(String href, boolean directory) {
        this.href = href;
        this.directory = directory;
    }

    /** The decoded path of the entry's href (a full URL or an absolute path). */
    public String getPath() {
        try {
            String path = new URI(href).getPath();
            return path == null ? href : path;
        } catch (URISyntaxException e) {
            return href;
        }
    }

    /** Whether the entry's resourcetype holds a collection. */
    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return getPath();
    }
}
