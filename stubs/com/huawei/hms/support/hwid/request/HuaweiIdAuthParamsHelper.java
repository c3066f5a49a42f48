// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper):
// builds HuaweiIdAuthParams.
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.List;

public class HuaweiIdAuthParamsHelper {

    private final List<Scope> scopes = new ArrayList<>();
    private boolean accessToken;
    private boolean idToken;

    /**
     * Copies just scopes and both token flags; the account kit's helper also carries email,
     * profile and other requests.
     */
    public HuaweiIdAuthParamsHelper(HuaweiIdAuthParams params) {
        scopes.addAll(params.getRequestScopeList());
        accessToken = params.wantsAccessToken();
        idToken = params.wantsIdToken();
    }

    public HuaweiIdAuthParamsHelper setAccessToken() {
        accessToken = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setIdToken() {
        idToken = true;
        return this;
    }

    public HuaweiIdAuthParamsHelper setScopeList(List<Scope> list) {
        for (Scope scope : list) {
            if (!scopes.contains(scope)) {
                scopes.add(scope);
            }
        }
        return this;
    }

    public HuaweiIdAuthParams createParams() {
        return new HuaweiIdAuthParams(scopes, accessToken, idToken);
    }
}
