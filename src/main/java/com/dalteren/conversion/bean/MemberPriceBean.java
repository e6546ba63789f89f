/*
 * Reply for the tier list: code and msg come from StandardBean, and data holds each tier's id,
 * name and price, the price kept as text.
 */
package com.dalteren.conversion.bean;

import java.util.List;

public class MemberPriceBean extends StandardBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String name;
        private String price;

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPrice() {
            return price;
        }
    }
}
