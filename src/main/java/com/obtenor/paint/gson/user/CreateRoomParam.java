/*
 * Holds the request fields for creating a room: its id and name, the owner device and IP address
 * as text, a status, and package-related ids and times. Each field has a getter and a setter that
 * store values unchecked, so whatever the caller sets is what gets serialized.
 */
package com.obtenor.paint.gson.user;

public class CreateRoomParam {


    /**
     * endTime : null
     * packageType : null
     * roomId : 70f278ea5a6f
     * roomName : 我的房间1
     * roomOwnDevice : g5+Pro
     * roomOwnIp : 10.0.64.216
     * status : 1
     * targetId : null
     * timeConsum : null
     */

    private String endTime;
    private String packageType;
    private String roomId;
    private String roomName;
    private String roomOwnDevice;
    private String roomOwnIp;
    private int status;
    /**
     * targetId and timeConsum are ints, so when left unset they are 0 rather than the null shown
     * in the sample, and a serializer writes 0 for them. Unset String fields such as endTime stay
     * null instead.
     */
    private int targetId;
    private int timeConsum;

    public String getEndTime() {
        return endTime;
    }

    public String getPackageType() {
        return packageType;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getRoomOwnDevice() {
        return roomOwnDevice;
    }

    public String getRoomOwnIp() {
        return roomOwnIp;
    }

    public int getStatus() {
        return status;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getTimeConsum() {
        return timeConsum;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setPackageType(String packageType) {
        this.packageType = packageType;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setRoomOwnDevice(String roomOwnDevice) {
        this.roomOwnDevice = roomOwnDevice;
    }

    public void setRoomOwnIp(String roomOwnIp) {
        this.roomOwnIp = roomOwnIp;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setTimeConsum(int timeConsum) {
        this.timeConsum = timeConsum;
    }
}
