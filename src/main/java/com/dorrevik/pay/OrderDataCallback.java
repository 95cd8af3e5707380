/*
 * Handles the order request's reply: on success the response is cast to ResTO, and only a code of
 * 2000 on an OrderTO stores its order number in the shared PayController.orderNo field.
 */
package com.dorrevik.pay;

import com.dorrevik.android.base.data.DataCallback;
import com.dorrevik.to.OrderTO;
import com.dorrevik.to.ResTO;

/**
 * 订单请求Callback
 */
final class OrderDataCallback implements DataCallback {
    @Override
    public final void onFailure(Throwable t) {

    }

    @Override
    public final void onSuccess(Object res) {
        ResTO resTO = (ResTO) res; // 得到返回的Response
        applyResult(resTO); // 解析返回结果
    }

    /**
     * 返回成功时保存结果中的订单号
     */
    private static void applyResult(ResTO resTO) {
        if (resTO.code == 2000L && resTO instanceof OrderTO) {
            PayController.orderNo = ((OrderTO) resTO).orderNo;
        }
    }
}
