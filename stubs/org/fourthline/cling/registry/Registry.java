/*
 * Stand-in for cling (org.fourthline.cling.registry), not served by any registry: the devices
 * known to the UPnP service, and the listeners told when one is added or removed.
 */
package org.fourthline.cling.registry;

import java.util.Collection;

import org.fourthline.cling.model.meta.Device;

/**
 * cling's Registry has many more methods.
 */
public interface Registry {
    void addListener(RegistryListener listener);

    Collection<Device> getDevices();
}
