// Stand-in for the HMS account kit (com.huawei.hms.support.api.entity.auth.Scope): one
// authorisation scope asked for at sign-in.
package com.huawei.hms.support.api.entity.auth;

public class Scope {

    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
