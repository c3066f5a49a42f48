// Stand-in for the Huawei Drive SDK (com.huawei.cloud.services.drive.model.About): the drive's
// information about itself and the account, read by name.
package com.huawei.cloud.services.drive.model;

import java.util.HashMap;
import java.util.Map;

public class About {

    private final Map<String, Object> values = new HashMap<>();

    public Object get(String name) {
        return values.get(name);
    }

    public About set(String name, Object value) {
        values.put(name, value);
        return this;
    }
}
