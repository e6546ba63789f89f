/*
 * Works by reflection. It reads WifiManager's private mService field, wraps that object in a
 * java.lang.reflect.Proxy for the hidden IWifiManager interface and keeps the original in
 * realServices, keyed by the manager. Both public methods are synchronized on the class, so a hook
 * and a restore never run at the same time.
 */
package com.dalteren.conversion.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Until the user has agreed to the notice, nothing in the app may read the device's MAC address.
 * hookMacAddress puts a proxy in front of the Wi-Fi service of the given context's WifiManager: it
 * logs each MAC read with its caller and answers it with the anonymous address, while every other
 * call goes through. closeHookMacAddress puts the real services back.
 */
public class HookUtils {
    private static final String ANONYMOUS_MAC = "02:00:00:00:00:00";
    /**
     * Maps each patched WifiManager to the service it held before; an entry exists only while that
     * manager's proxy is in place.
     */
    private static final Map<WifiManager, Object> realServices = new HashMap<>();

    public static synchronized void hookMacAddress(final String tag, Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Field serviceField = WifiManager.class.getDeclaredField("mService");
            serviceField.setAccessible(true);
            final Object service = serviceField.get(wifiManager);
            // A null service leaves nothing to wrap. A manager already in the map has the proxy,
            // and wrapping it again would store the proxy as the real service.
            if (service == null || realServices.containsKey(wifiManager)) {
                return;
            }
            Class<?> serviceClass = Class.forName("android.net.wifi.IWifiManager");
            Object proxy = Proxy.newProxyInstance(serviceClass.getClassLoader(), new Class[]{serviceClass},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if ("getFactoryMacAddresses".equals(method.getName())) {
                                Log.w(tag, "MAC address read blocked", new Throwable());
                                // Factory addresses never reach the service; the caller gets an
                                // empty array.
                                return new String[0];
                            }
                            Object result;
                            try {
                                result = method.invoke(service, args);
                            } catch (InvocationTargetException e) {
                                // Throwing the cause gives the caller the service's own exception,
                                // not the reflection wrapper.
                                throw e.getCause();
                            }
                            // Any call that returns a WifiInfo first goes to the real service, and
                            // then the MAC field of the returned object is overwritten.
                            if (result instanceof WifiInfo) {
                                Log.w(tag, "MAC address read blocked", new Throwable());
                                Field mac = WifiInfo.class.getDeclaredField("mMacAddress");
                                mac.setAccessible(true);
                                mac.set(result, ANONYMOUS_MAC);
                            }
                            return result;
                        }
                    });
            serviceField.set(wifiManager, proxy);
            realServices.put(wifiManager, service);
        } catch (Exception e) {
            Log.w(tag, "MAC address hook not installed", e);
        }
    }

    public static synchronized void closeHookMacAddress() {
        for (Map.Entry<WifiManager, Object> entry : realServices.entrySet()) {
            try {
                Field serviceField = WifiManager.class.getDeclaredField("mService");
                serviceField.setAccessible(true);
                serviceField.set(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.w("HookUtils", "MAC address hook not removed", e);
            }
        }
        // Emptying the map lets a later hookMacAddress patch the same managers again.
        realServices.clear();
    }
}
