package com.dalteren.conversion.bean;

/**
 * An order's payment string, handed to the payment SDK as it is.
 */
public class AlipayBean extends TipsBean {
}
