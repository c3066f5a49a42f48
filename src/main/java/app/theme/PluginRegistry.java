/*
 * Exposes a shared registry through getInstance; as a Broadcaster it also accepts listeners.
 */
package app.theme;

import app.events.Broadcaster;
import java.util.List;

public class PluginRegistry extends Broadcaster {

    private static volatile PluginRegistry instance;

    public static PluginRegistry getInstance() {
        return instance;
    }

    public List<Object> getItems() {
        throw null;
    }
}
