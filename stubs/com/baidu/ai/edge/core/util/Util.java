/*
 * Stand-in for Baidu EasyEdge (com.baidu.ai.edge.core.util), not served by any registry: the
 * number of cores inference runs on.
 */
package com.baidu.ai.edge.core.util;

public final class Util {
    private Util() {
    }

    public static int getInferCores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
