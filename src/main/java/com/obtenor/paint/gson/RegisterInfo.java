package com.obtenor.paint.gson;

/**
 * The app server's answer to a registration code (/v1/cdkey/). Nothing in the app reads it yet,
 * so it carries no fields.
 */
public class RegisterInfo {
}
