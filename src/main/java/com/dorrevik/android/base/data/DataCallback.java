/*
 * Result callback for PayController.requestOrder: a parsed OrderTO or the failure cause.
 */
package com.dorrevik.android.base.data;

/**
 * 数据请求回调
 */
public interface DataCallback {
    void onSuccess(Object res);

    void onFailure(Throwable t);
}
