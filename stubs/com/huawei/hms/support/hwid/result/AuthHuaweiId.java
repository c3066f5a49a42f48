// Stand-in for the HMS account kit (com.huawei.hms.support.hwid.result.AuthHuaweiId): the
// signed-in account a sign-in hands back.
package com.huawei.hms.support.hwid.result;

public class AuthHuaweiId {

    private final String unionId;
    private final String accessToken;

    public AuthHuaweiId(String unionId, String accessToken) {
        this.unionId = unionId;
        this.accessToken = accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
