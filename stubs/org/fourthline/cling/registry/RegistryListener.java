/*
 * Stand-in for cling (org.fourthline.cling.registry), not served by any registry: told when a
 * local device (served by this process) or a remote device (found on the network) is added to or
 * removed from the registry. Called on a thread of the UPnP service, not the UI thread.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * cling's listener also has discovery, update and shutdown callbacks.
 */
public interface RegistryListener {
    void localDeviceAdded(Registry registry, LocalDevice device);

    void localDeviceRemoved(Registry registry, LocalDevice device);

    void remoteDeviceAdded(Registry registry, RemoteDevice device);

    void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
