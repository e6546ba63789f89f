package com.dalteren.conversion.bean;

import java.util.List;

/**
 * The contact list; its second entry is the mailbox.
 */
public class AboutBean extends StandardBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String number;

        public String getNumber() {
            return number;
        }
    }
}
