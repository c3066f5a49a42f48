/*
 * Stand-in for cling (org.fourthline.cling.controlpoint), not served by any registry: sends a
 * search for every device on the network (ssdp:all); the devices that answer reach the registry.
 */
package org.fourthline.cling.controlpoint;

public interface ControlPoint {
    /**
     * Only search() is here; cling's ControlPoint also has execute and a search that takes a
     * header.
     */
    void search();
}
