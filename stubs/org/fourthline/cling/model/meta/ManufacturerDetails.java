/*
 * Stand-in for cling (org.fourthline.cling.model.meta), not served by any registry: the
 * manufacturer a device's description names (over jUPnP's ManufacturerDetails).
 */
package org.fourthline.cling.model.meta;

public class ManufacturerDetails {
    private final org.jupnp.model.meta.ManufacturerDetails details;

    ManufacturerDetails(org.jupnp.model.meta.ManufacturerDetails details) {
        this.details = details;
    }

    public String getManufacturer() {
        return details == null ? null : details.getManufacturer();
    }
}
