/*
 * Server response that adds an order number to ResTO's result code.
 */
package com.dorrevik.to;

/**
 * 订单请求的返回结果
 */
public final class OrderTO extends ResTO {
    public String orderNo;
}
