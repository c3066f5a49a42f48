/*
 * Stand-in for the Baidu EasyEdge SDK (com.baidu.ai.edge.core.base), not served by any registry: the
 * type of the statistics result (detectPro), which nothing here reads.
 */
package com.baidu.ai.edge.core.base;

public interface IStatisticsResultModel {
}
