/*
 * Stand-in for cling (org.fourthline.cling.model.meta), not served by any registry: a device this
 * process serves itself, over jUPnP's LocalDevice.
 */
package org.fourthline.cling.model.meta;

public class LocalDevice extends Device {
    public LocalDevice(org.jupnp.model.meta.LocalDevice device) {
        super(device);
    }
}
