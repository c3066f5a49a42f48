/*
 * Response of getUserPakgeInfo and gvGetUserPakgeInfo: a code and message wrapped around a
 * ResultBean. The ResultBean holds a free flag, a member limit, start and end times as longs, and
 * the remaining time as an int. result stays null until it is set, so callers of getResult must
 * handle its absence.
 */
package com.obtenor.paint.gson.user;

public class UserPackageInfo {

    private int code;
    private String msg;
    private ResultBean result;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    /**
     * Start and end are longs while remainTime is an int, so remainTime cannot exceed
     * Integer.MAX_VALUE; nothing here enforces any relation between the three.
     */
    public static class ResultBean {

        private boolean free;
        private int maximumMember;
        private long startTime;
        private long endTime;
        private int remainTime;

        public long getEndTime() {
            return endTime;
        }

        public int getMaximumMember() {
            return maximumMember;
        }

        public int getRemainTime() {
            return remainTime;
        }

        public long getStartTime() {
            return startTime;
        }

        public boolean isFree() {
            return free;
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
        }

        public void setFree(boolean free) {
            this.free = free;
        }

        public void setMaximumMember(int maximumMember) {
            this.maximumMember = maximumMember;
        }

        public void setRemainTime(int remainTime) {
            this.remainTime = remainTime;
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }
    }
}
