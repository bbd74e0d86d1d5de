/*
 * Only the out_trade_no of the nested response object is kept; any other key in the JSON is
 * ignored.
 */
package com.weldalix.ebike.alipay;

/**
 * Gson target of PayResult.getResult(): {"alipay_trade_app_pay_response":{"out_trade_no":...}}.
 */
public class AliPayResult {

    private Response alipay_trade_app_pay_response;

    public Response getAlipay_trade_app_pay_response() {
        return alipay_trade_app_pay_response;
    }

    public static class Response {

        private String out_trade_no;

        public String getOut_trade_no() {
            return out_trade_no;
        }
    }
}
