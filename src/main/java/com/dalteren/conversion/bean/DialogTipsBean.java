package com.dalteren.conversion.bean;

/**
 * The first-launch notice: data is its HTML text.
 */
public class DialogTipsBean extends TipsBean {
}
