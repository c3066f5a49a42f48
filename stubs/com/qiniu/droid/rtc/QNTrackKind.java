/*
 * Stand-in for the Qiniu RTC SDK's kind of track (com.qiniu.droid.rtc), which no registry serves:
 * the app only passes it on.
 */
package com.qiniu.droid.rtc;

/**
 * No constants here, unlike the Qiniu RTC SDK's enum, which has AUDIO and VIDEO.
 */
public enum QNTrackKind {
}
