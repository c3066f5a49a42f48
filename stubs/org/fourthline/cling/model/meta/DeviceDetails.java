/*
 * Stand-in for cling (org.fourthline.cling.model.meta), not served by any registry: what a
 * device's description says of it, its friendly name, manufacturer and UPC (over jUPnP's
 * DeviceDetails).
 */
package org.fourthline.cling.model.meta;

public class DeviceDetails {
    private final org.jupnp.model.meta.DeviceDetails details;

    DeviceDetails(org.jupnp.model.meta.DeviceDetails details) {
        this.details = details;
    }

    public String getFriendlyName() {
        return details.getFriendlyName();
    }

    public ManufacturerDetails getManufacturerDetails() {
        return new ManufacturerDetails(details.getManufacturerDetails());
    }

    public String getUpc() {
        return details.getUpc();
    }
}
