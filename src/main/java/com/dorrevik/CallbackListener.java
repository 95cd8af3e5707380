/*
 * Generic result callback shared by login, payment, exit and message loading, keyed by the status
 * code.
 */
package com.dorrevik;

/**
 * SDK结果回调: 2000成功, 2001失败, 2002取消
 */
public interface CallbackListener<T> {
    void callback(int code, T data);
}
