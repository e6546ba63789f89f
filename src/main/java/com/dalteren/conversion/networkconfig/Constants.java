package com.dalteren.conversion.networkconfig;

/**
 * Server addresses. The base URL is a setting: the system property "conversion.server" when it is
 * given, else the backend on this machine.
 */
public class Constants {

    public static final String BASE_URL = System.getProperty("conversion.server", "http://localhost:8360/");

    /** 隐私政策 */
    public static final String PRIVACY_POLICY = BASE_URL + "privacy.html";

    /** 用户协议 */
    public static final String USER_AGREEMENT = BASE_URL + "agreement.html";
}
