// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.HuaweiIdAuthAPIManager): the basic
// account scope.
package com.huawei.hms.support.hwid;

import com.huawei.hms.support.api.entity.auth.Scope;

public final class HuaweiIdAuthAPIManager {

    public static final Scope HUAWEIID_BASE_SCOPE = new Scope("account.base");

    private HuaweiIdAuthAPIManager() {
    }
}
