/*
 * Holds one call participant: name, user id, numeric RTC id, display color, mic, camera and
 * speaker flags, the UserView showing the user, and a free-form tag. It converts to and from a
 * JSON object with the keys name, id, rtcId and color. The flags, view and tag are not written to
 * or read from JSON.
 */
package com.obtenor.paint.webrtc;

import android.graphics.Color;

import io.agora.rtc.RtcEngine;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    public String userName = "";
    public String userId = "";
    public int rtcId = 0;
    private int color = Color.WHITE;
    private UserView userView = null;
    private boolean mic = true;
    private boolean video = true;
    private boolean speaker = true;

    private Object tag;
    public int viewId = 0;

    public UserInfo(RtcEngine engine) {
    }

    public UserInfo(RtcEngine engine, String userID, int rtcId, String userName) {
        this.userId = userID;
        this.rtcId = rtcId;
        this.userName = userName;
    }

    /**
     * Keys are read in order, and the first missing or mistyped key ends parsing, leaving the
     * later fields at their defaults. For example, JSON with name and id but no rtcId keeps rtcId
     * 0 and the color white.
     */
    public UserInfo(RtcEngine engine, JSONObject json) {
        try {
            this.userName = json.getString("name");
            this.userId = json.getString("id");
            this.rtcId = json.getInt("rtcId");
            this.color = json.getInt("color");
        } catch (JSONException ignored) {
        }
    }

    /**
     * This overloads equals(Object) rather than overriding it, so collections still compare
     * UserInfo objects by identity. Two users match here when their user ids are equal.
     */
    public boolean equals(UserInfo other) {
        if (other == null) {
            return false;
        }

        return other.userId.equals(userId);
    }

    public boolean equals(String uId) {
        return userId.equals(uId);
    }

    public int getColor() {
        return color;
    }

    /**
     * Takes the first three characters, or the whole name when it is shorter, so "Maria" gives
     * "Mar" and "Li" gives "Li".
     */
    public String getShortName() {
        if (userName == null) {
            return "";
        }

        return userName.substring(0,
                userName.length() <= 3 ? userName.length() : 3);
    }

    public Object getTag() {
        return tag;
    }

    public String getUserName() {
        return userName;
    }

    public UserView getUserView() {
        return userView;
    }

    public boolean isMic() {
        return mic;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public boolean isVideo() {
        return video;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMic(boolean mic) {
        this.mic = mic;
    }

    public void setSpeaker(boolean speaker) {
        this.speaker = speaker;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setUserView(UserView userView) {
        this.userView = userView;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    /**
     * Writes the same four keys the JSON constructor reads, so its output can be passed back to
     * that constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("name", userName);
        jo.put("id", userId);
        jo.put("rtcId", rtcId);
        jo.put("color", color);
        return jo;
    }

    @Override
    public String toString() {
        // The color is printed in hex, so the default white shows as ffffffff.
        return String.format("UserInfo: name=%s, user id=%s, rtcId=%d, color=%x", userName, userId, rtcId, color);
    }
}
