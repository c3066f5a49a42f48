/*
 * Ten background kinds, each written by Gson as its position in string form. get(int) returns the
 * value at that position, so get(3) is empty, while get(-1) or get(10) falls back to grid.
 */
package com.obtenor.paint.gson;

import com.google.gson.annotations.SerializedName;

public enum BackgroundType {
    @SerializedName("0") grid,
    @SerializedName("1") line,
    @SerializedName("2") lattice,
    @SerializedName("3") empty,
    @SerializedName("4") custom,
    @SerializedName("5") crossGrid,
    @SerializedName("6") intervalGrid,
    @SerializedName("7") intervalLattice,
    @SerializedName("8") rect,
    @SerializedName("9") image;

    public static BackgroundType get(int i) {
        BackgroundType[] values = BackgroundType.values();
        if (i >= 0 && i < values.length) return values[i];
        else return BackgroundType.grid;
    }
}
