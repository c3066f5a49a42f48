/*
 * Request body for UserService.updateRoomTime, pairing a room name with an int minute count;
 * minutes defaults to 0 and room to null.
 */
package com.obtenor.paint.gson.user;

public class UpdateRoomTimeParam {
    private int minutes;
    private String room;

    public int getMinutes() {
        return minutes;
    }

    public String getRoom() {
        return room;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
