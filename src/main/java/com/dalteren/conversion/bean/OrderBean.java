/*
 * Reply to order creation: data holds the new order's id, the value the alipay call sends.
 */
package com.dalteren.conversion.bean;

public class OrderBean extends StandardBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String order_id;

        public String getOrder_id() {
            return order_id;
        }
    }
}
