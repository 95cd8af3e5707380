/*
 * Base server response holding a numeric code; OrderTO extends it.
 */
package com.dorrevik.to;

/**
 * 服务器返回结果
 */
public class ResTO {
    public long code;
}
