/*
 * Adds a list of package entries to the shared code and msg envelope.
 */
package com.obtenor.paint.gson.user;

import java.util.List;

/**
 * Reply listing the user's packages, one entry each in the form of UserPackageInfo's result.
 */
public class UserPackageInfoResult extends BaseResult {

    /**
     * code : 200
     * msg : ok
     * result : [{"free":false,"maximumMember":10,"startTime":1625277298000,"endTime":-1,"remainTime":300}]
     */

    private List<UserPackageInfo.ResultBean> result;

    /**
     * Returns null when the reply has no result; an empty JSON array gives an empty list.
     */
    public List<UserPackageInfo.ResultBean> getResult() {
        return result;
    }

    public void setResult(List<UserPackageInfo.ResultBean> result) {
        this.result = result;
    }
}
