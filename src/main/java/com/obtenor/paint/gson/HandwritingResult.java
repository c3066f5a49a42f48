/*
 * Pairs one stroke's candidate list with its location; toString returns what Utils.gsonToString
 * produces for this object.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class HandwritingResult {
    // 单条笔迹的识别列表
    public List<SingleCharResult> results = new ArrayList<>();
    // 笔迹的大小和位置信息
    public CharLocation location = new CharLocation();

    @Override
    public String toString() {
        return Utils.gsonToString(this);
    }
}
