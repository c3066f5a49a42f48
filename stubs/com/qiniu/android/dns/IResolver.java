/*
 * Stand-in for happy-dns (com.qiniu.android.dns), not served by any registry: something that
 * answers a name query.
 */
package com.qiniu.android.dns;

import java.io.IOException;

public interface IResolver {
    Record[] resolve(Domain domain, NetworkInfo info) throws IOException;
}
