// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.request.HuaweiIdAuthParams): what a
// sign-in asks for (scopes, access token, id token).
package com.huawei.hms.support.hwid.request;

import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HuaweiIdAuthParams {

    public static final HuaweiIdAuthParams DEFAULT_AUTH_REQUEST_PARAM =
            new HuaweiIdAuthParams(Collections.<Scope>emptyList(), false, false);

    private final List<Scope> scopes;
    private final boolean accessToken;
    private final boolean idToken;

    HuaweiIdAuthParams(List<Scope> scopes, boolean accessToken, boolean idToken) {
        this.scopes = Collections.unmodifiableList(new ArrayList<>(scopes));
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    public List<Scope> getRequestScopeList() {
        return scopes;
    }

    boolean wantsAccessToken() {
        return accessToken;
    }

    boolean wantsIdToken() {
        return idToken;
    }
}
