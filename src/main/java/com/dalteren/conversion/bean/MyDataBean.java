package com.dalteren.conversion.bean;

/**
 * A recorded picture: its Base64 content, its kind and whether it is shown.
 */
public class MyDataBean {
    private String data;
    private int type;
    private boolean isShow;

    public MyDataBean(String data, int type, boolean isShow) {
        this.data = data;
        this.type = type;
        this.isShow = isShow;
    }

    public String getData() {
        return data;
    }
}
