/*
 * Request body with a single field. With Gson's default settings, an unset room is left out of the
 * JSON.
 */
package com.obtenor.paint.gson.user;

/**
 * Names the meeting room a user joins or leaves.
 */
public class RoomMembersParam {

    private String room;

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }
}
