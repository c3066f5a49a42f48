// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.service.HuaweiIdAuthService): gives
// the Intent that starts a sign-in. No HMS is on this host: the Intent names the sign-in action and
// the scopes asked for, and its result is whatever the caller (a test) hands back for it.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

import com.huawei.hms.support.api.entity.auth.Scope;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;

import java.util.ArrayList;

public class HuaweiIdAuthService {

    public static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";
    public static final String EXTRA_SCOPES = "scopes";

    private final HuaweiIdAuthParams params;

    public HuaweiIdAuthService(HuaweiIdAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getRequestScopeList()) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent(ACTION_SIGN_IN).putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }
}
