/*
 * Gives an order list entry its own top-level name; it adds no members.
 */
package com.obtenor.paint.gson.user;

public class OrderInfo extends GetOrderListResult.ResultBean.ListBean {
}
