/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.util), not served by any registry:
 * getInferCores gives the number of processors this runtime has.
 */
package com.baidu.ai.edge.core.util;

public final class Util {
    private Util() {
    }

    public static int getInferCores() {
        return Math.max(1, Runtime.getRuntime().availableProcessors());
    }
}
