/*
 * Stand-in for the Qiniu Android SDK's upload client (see UploadManager): the per-upload options,
 * which every caller leaves out (null).
 */
package com.qiniu.android.storage;

/**
 * Empty here, unlike the Qiniu SDK's UploadOptions, which carries params, MIME type, CRC check,
 * progress and cancellation handlers.
 */
public final class UploadOptions {
}
