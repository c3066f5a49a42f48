// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.HuaweiIdAuthManager): the sign-in
// service and the reading of a sign-in result. A result holds a signed-in account only when it
// carries an account that standin.HuaweiAccounts signed in (a test's own call); anything else
// reads as a failed sign-in.
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

import standin.HuaweiAccounts;

public final class HuaweiIdAuthManager {

    /** Status code of a sign-in that gave no account (cancelled or not done). */
    public static final int SIGN_IN_FAILED = 2001;

    private HuaweiIdAuthManager() {
    }

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService(params);
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        String unionId = data == null ? null : data.getStringExtra(HuaweiAccounts.EXTRA_UNION_ID);
        String token = data == null ? null : data.getStringExtra(HuaweiAccounts.EXTRA_ACCESS_TOKEN);
        if (unionId == null || token == null || !HuaweiAccounts.isValid(unionId, token)) {
            return Task.forException(new ApiException(SIGN_IN_FAILED, "no signed-in account"));
        }
        return Task.forResult(new AuthHuaweiId(unionId, token));
    }
}
