/*
 * Plain constants with no fields or methods, one for each outcome a join can end in.
 */
package com.obtenor.draw;

/**
 * The outcome of joining a meeting room by its code, as PanelNetManager.joinRoom(code, name,
 * password, callback) reports it to the drawing screen.
 */
public enum JNICallbackResp {
    SUCCESS,
    FAILED,
    /** No room has that code. */
    SMARTCONFERENCE_UNJOINED,
    SMARTCONFERENCE_PASSWD_ERROR,
    /** The signalling server gave no answer in time. */
    SMARTCONFERENCE_JOIN_TIMEOUT
}
