package app.events;

/**
 * Listener for events.
 */
public interface Listener {
}
