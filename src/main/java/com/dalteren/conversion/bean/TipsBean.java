package com.dalteren.conversion.bean;

/**
 * A reply whose data is one string, such as the token given at log-in.
 */
public class TipsBean extends StandardBean {
    private String data;

    public String getData() {
        return data;
    }
}
