/*
 * Stand-in for cling (org.fourthline.cling.model.meta), not served by any registry: a device found
 * on the network, over jUPnP's RemoteDevice.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {
    public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
        super(device);
    }
}
