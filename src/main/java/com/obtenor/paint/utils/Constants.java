/*
 * Holds the base addresses of the draw, user and panel WebRTC network services.
 */
package com.obtenor.paint.utils;

public class Constants {
    public static final String NET_DRAW_BASE_URL = "https://note.paint.example";
    public static final String NET_USER_BASE_URL = "https://user.paint.example:29081";
    public static final String NET_PANEL_WEBRTC = "http://webrtc.paint.example:29092/";
}
