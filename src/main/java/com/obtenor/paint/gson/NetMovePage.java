/*
 * Two public ints, from and to, both -1 until assigned.
 */
package com.obtenor.paint.gson;

public class NetMovePage {
    public int from = -1;
    public int to = -1;
}
