/*
 * Reads the status and result entries from the payment SDK's result map; a null map leaves both
 * fields null.
 */
package com.dalteren.conversion.alipay;

import java.util.Map;

/**
 * The payment SDK's answer: resultStatus "9000" is paid.
 */
public class PayResult {
    private String resultStatus;
    private String result;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            // A missing key also gives null.
            resultStatus = rawResult.get("resultStatus");
            result = rawResult.get("result");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
