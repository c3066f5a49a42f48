/*
 * Stand-in for cling (org.fourthline.cling.model.types), not served by any registry: a device's
 * type, "urn:<namespace>:device:<type>:<version>"; getType() is the <type> part, e.g.
 * "MediaRenderer".
 */
package org.fourthline.cling.model.types;

/**
 * Unlike cling's, there is no equals: two objects of one type compare unequal.
 */
public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
