/*
 * Stand-in for seamless-util (org.seamless.util.logging), not served by any registry: replaces
 * the handlers of the root java.util.logging logger with the given ones (used to route cling's
 * logging to Android's log).
 */
package org.seamless.util.logging;

import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public final class LoggingUtil {
    private LoggingUtil() {
    }

    public static void resetRootHandler(Handler... handlers) {
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler old : root.getHandlers()) {
            root.removeHandler(old);
        }
        if (handlers != null) {
            for (Handler handler : handlers) {
                if (handler != null) {
                    root.addHandler(handler);
                }
            }
        }
    }
}
