/*
 * Ordered data-format versions, each carrying an integer that fromValue maps back and isAtLeast
 * compares, with unknown sorting below every real version.
 */
package com.obtenor.paint.bitmapcache;

public enum DataVersion {
    unknown(-1),
    first(1),
    addActionManager(2),
    addMoveBackground(3),
    newNoteInfoStruct(4),
    jsonVersion(5),
    onlyMaterials(6),
    /**
     * latest shares the value 6 with onlyMaterials, so each of them isAtLeast the other.
     */
    latest(6);

    private final int value;
    private DataVersion(int value) {
        this.value = value;
    }

    /**
     * A stored 6 comes back as onlyMaterials, never latest, and any unlisted value such as 0 or 7
     * comes back as unknown.
     */
    public static DataVersion fromValue(int value) {
        switch (value){
            case 1: return first;
            case 2: return addActionManager;
            case 3: return addMoveBackground;
            case 4: return newNoteInfoStruct;
            case 5: return jsonVersion;
            case 6: return onlyMaterials;
            default:return unknown;
        }
    }

    public boolean isAtLeast(DataVersion version) {
        return this.getValue() >= version.getValue();
    }

    public int getValue() {
        return value;
    }
}
