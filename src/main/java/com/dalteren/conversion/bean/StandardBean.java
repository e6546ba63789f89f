package com.dalteren.conversion.bean;

/**
 * A reply that carries only its result: code 1 is success, msg says why otherwise.
 */
public class StandardBean {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
