/*
 * Wraps a discovered UPnP device together with the host and port parsed from its UPC field, for
 * use in list display, duplicate checks and reachability probes. Equality and hashing follow the
 * wrapped Device, and the parsed ip adds a same-host test.
 */
package com.galvazo;

import android.util.Log;

import org.fourthline.cling.model.meta.Device;

public class DeviceEntry {
    public Device device = null;
    public String ip = null;
    public int port = -1;

    public DeviceEntry(Device device) {
        this.device = device;

        // UPC is expected as "upc:<ip>:<port>"
        String uid = device.getDetails().getUpc();
        // Example: "upc:host1:8080" splits into three parts, giving ip "host1" and port 8080.
        // "upc:host1:70000", or a value with extra colons, leaves ip null and port -1.
        if (null != uid && uid.startsWith("upc:")) {
            String[] temp = uid.split(":");
            if (temp.length == 3) {
                int parsedPort = parsePort(temp[2]);
                if (parsedPort >= 0) {
                    this.ip = temp[1];
                    this.port = parsedPort;
                    Log.e("DeviceDisplay", "ip: " + ip + ", port: " + port);
                }
            }
        }
    }

    /**
     * Trims and parses the text; anything non-numeric or outside 0 to 65535 becomes -1.
     */
    private static int parsePort(String value) {
        try {
            int p = Integer.parseInt(value.trim());
            return (p >= 0 && p <= 65535) ? p : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * An entry without a parsed ip never matches any host.
     */
    public boolean isSameHost(DeviceEntry e) {
        if (this.ip == null) return false;
        return this.ip.equals(e.ip);
    }

    public Device getDevice() {
        return this.device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (null == o || DeviceEntry.class != o.getClass())
            return false;

        DeviceEntry that = (DeviceEntry) o;
        if (device == null) {
            if (ip.equals(that.ip)) return true;
        }

        return this.device.equals(that.device);
    }

    @Override
    public int hashCode() {
        if (null == device)
            return 0;
        return device.hashCode();
    }

    public String toString() {
        String display = "";
        if (device == null)
            return ip + ":" + port;

        if (getDevice().getDetails() != null && getDevice().getDetails().getFriendlyName() != null) {
            display = getDevice().getDetails().getFriendlyName();
        } else {
            display = getDevice().getDisplayString();
        }

        // Display a little star while the device is being loaded
        display = device.isFullyHydrated() ? display : display + " *";
        // The parsed ip is appended as it stands, so an entry whose UPC did not parse shows
        // "(null)".
        display += " (" + ip + ")";

        return display;
    }
}
