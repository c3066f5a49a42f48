/*
 * Setters for the name, name color and fill color, which UserView calls on its avatar view when
 * that view implements this interface.
 */
package com.obtenor.paint.webrtc;

public interface UserTitleInterface {
    void setName(String name);
    void setNameColor(int color);
    void setAvatarColor(int color);
}
