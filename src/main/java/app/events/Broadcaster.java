package app.events;

/**
 * Class that can broadcast events.
 */
public class Broadcaster {

    public void addListener(final Listener listener) {
        throw null;
    }

    public void removeListener(final Listener listener) {
        throw null;
    }
}
