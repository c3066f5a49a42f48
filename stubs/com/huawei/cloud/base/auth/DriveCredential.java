// Stand-in for the Huawei Drive SDK (com.huawei.cloud.base.auth.DriveCredential): the signed-in
// account (union id) and its access token, with the caller's way to get a fresh token.
package com.huawei.cloud.base.auth;

import java.io.IOException;

public class DriveCredential {

    /** The caller's source of a fresh access token, asked when the drive refuses the token. */
    public interface AccessMethod {
        String refreshToken() throws IOException;
    }

    private final String unionId;
    private final AccessMethod accessMethod;
    private volatile String accessToken;

    private DriveCredential(String unionId, AccessMethod accessMethod) {
        this.unionId = unionId;
        this.accessMethod = accessMethod;
    }

    public DriveCredential setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUnionId() {
        return unionId;
    }

    /** Asks the access method for a token and keeps it; null when there is no access method. */
    public String refreshToken() throws IOException {
        if (accessMethod == null) {
            return null;
        }
        accessToken = accessMethod.refreshToken();
        return accessToken;
    }

    public static class Builder {
        private final String unionId;
        private final AccessMethod accessMethod;

        public Builder(String unionId, AccessMethod accessMethod) {
            this.unionId = unionId;
            this.accessMethod = accessMethod;
        }

        public DriveCredential build() {
            return new DriveCredential(unionId, accessMethod);
        }
    }
}
