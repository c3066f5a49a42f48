/*
 * Stand-in for cling (org.fourthline.cling.model.meta), not served by any registry: a UPnP device
 * in the registry, over the jUPnP device it stands for. Two Devices are equal when they stand for
 * the same device (same UDN), as in jUPnP.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

public abstract class Device {
    private final org.jupnp.model.meta.Device<?, ?, ?> device;

    protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
        this.device = device;
    }

    public DeviceType getType() {
        org.jupnp.model.types.DeviceType type = device.getType();
        return new DeviceType(type.getNamespace(), type.getType(), type.getVersion());
    }

    /** Null when the device's description gave no details. */
    public DeviceDetails getDetails() {
        return device.getDetails() == null ? null : new DeviceDetails(device.getDetails());
    }

    public String getDisplayString() {
        return device.getDisplayString();
    }

    /** False while the descriptions of some of its services are still being fetched. */
    public boolean isFullyHydrated() {
        return device.isFullyHydrated();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && device.equals(((Device) o).device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }

    @Override
    public String toString() {
        return device.toString();
    }
}
