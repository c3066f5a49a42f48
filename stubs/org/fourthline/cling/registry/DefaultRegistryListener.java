/*
 * Stand-in for cling (org.fourthline.cling.registry), not served by any registry: a
 * RegistryListener that ignores every event; subclasses override the ones they need.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Empty here; cling's forwards adds and removals to deviceAdded and deviceRemoved.
 */
public class DefaultRegistryListener implements RegistryListener {
    @Override
    public void localDeviceAdded(Registry registry, LocalDevice device) {
    }

    @Override
    public void localDeviceRemoved(Registry registry, LocalDevice device) {
    }

    @Override
    public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
    }

    @Override
    public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
    }
}
