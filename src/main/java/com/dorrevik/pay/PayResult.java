/*
 * Pulls resultStatus out of a semicolon-separated result such as resultStatus={9000};memo={...};
 * other fields are ignored, and empty input leaves it null.
 */
package com.dorrevik.pay;

import android.text.TextUtils;

/**
 * 支付宝结果: resultStatus={9000};memo={...};result={...}
 */
final class PayResult {
    String resultStatus;

    PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={") && part.endsWith("}")) {
                resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
            }
        }
    }
}
