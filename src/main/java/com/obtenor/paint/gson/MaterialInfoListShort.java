/*
 * Holds one list of MaterialStorageInfoShort entries, empty rather than null until setMaterials
 * replaces it.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class MaterialInfoListShort {
    private List<MaterialStorageInfoShort> materials = new ArrayList<>();

    public List<MaterialStorageInfoShort> getMaterials() {
        return materials;
    }

    public void setMaterials(List<MaterialStorageInfoShort> materials) {
        this.materials = materials;
    }
}
