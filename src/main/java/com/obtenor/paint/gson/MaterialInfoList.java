/*
 * Carries materials in both long and short forms, as two separate lists that start empty; nothing
 * here keeps them in step.
 */
package com.obtenor.paint.gson;

import java.util.ArrayList;
import java.util.List;

public class MaterialInfoList {
    private List<MaterialStorageInfo> materials = new ArrayList<>();
    private List<MaterialStorageInfoShort> ms = new ArrayList<>();

    public List<MaterialStorageInfo> getMaterials() {
        return materials;
    }

    public List<MaterialStorageInfoShort> getMs() {
        return ms;
    }

    public void setMaterials(List<MaterialStorageInfo> materials) {
        this.materials = materials;
    }

    /**
     * Despite its parameter name, this replaces ms, not materials.
     */
    public void setMs(List<MaterialStorageInfoShort> materials) {
        this.ms = materials;
    }
}
