/*
 * Stores app state as key-value pairs in a single private SharedPreferences file named
 * "Preferences". Separately named files hold string maps. Every accessor reaches storage through
 * the context held by Idm, so that context must be set before any call. The typed getters and
 * setters are shared by the named wrappers for tokens, MAC address, cloud-login flag, device IP
 * and UUID. Each setter writes with commit, so it blocks until its change is written before
 * returning.
 */
package com.garnoria.apps.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AppSettings {

    /**
     * Keys in the main preferences file. While a key is unset, the wrapper getters below return
     * null, or false for the login flag.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    private static final String ACCESS_TOKEN_EXPIRES_IN = "access_token_expires_in";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String MAC_ADDR = "mac_addr";
    private static final String IS_CLOUD_LOGIN = "is_cloud_login";
    private static final String DEVICE_IP_ADDRESS = "DEVICE_IP_ADDRESS";
    private static final String UUID = "uuid";
    /** Settings that point a run at this machine; the code's own address is each one's default. */
    public static final String CLOUD_ADDRESS = "cloud_address";
    public static final String MQTT_BROKER_URL = "mqtt_broker_url";
    public static final String INTERNET_CHECK_HOST = "internet_check_host";
    public static final String INTERNET_CHECK_HOST_2 = "internet_check_host_2";
    /** Address DNS-SD discovery binds to; unset means the host's own address. Runs set 127.0.0.1. */
    public static final String DNSSD_ADDRESS = "dnssd_address";
    /** Address UdpService listens on; unset means the LAN broadcast address. Runs set 127.0.0.1. */
    public static final String UDP_LISTEN_ADDRESS = "udp_listen_address";

    /**
     * Name of the one file that all typed getters and setters share; the map helpers take their
     * own file name instead.
     */
    private static final String PREFERENCES = "Preferences";

    /**
     * Private mode limits the file to this app. The method is protected so subclasses reach the
     * same file.
     */
    protected static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Needs Idm's context to be set: with a null context, the call inside getSharedPreferences
     * throws NullPointerException. An unset key yields defaultValue.
     */
    public static String getString(String key, String defaultValue) {
        return getSharedPreferences(Idm.getContext()).getString(key, defaultValue);
    }

    /**
     * Unlike the other getters, this one guards its inputs, but each guard returns false rather
     * than defaultValue. For example, getBoolean("x", true) with no context or an empty key gives
     * false.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        if (Idm.getContext() == null || key == null || key.isEmpty()) return false;
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        if (settings == null) return false;
        return settings.getBoolean(key, defaultValue);
    }

    public static int getInt(String key, int defaultValue) {
        return getSharedPreferences(Idm.getContext()).getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit writes synchronously before returning; its boolean result is not checked.
        editor.commit();
    }

    public static float getFloat(String key, float defaultValue) {
        return getSharedPreferences(Idm.getContext()).getFloat(key, defaultValue);
    }

    public static void setFloat(String key, float value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * Treats any negative stored value as absent: a stored -1 reads back as null and a stored 0 as
     * 0. A null default becomes 0, so a missing key returns 0, never null.
     */
    public static Integer getInt(String key, Integer defaultValue) {
        int rv = getSharedPreferences(Idm.getContext()).getInt(key, defaultValue == null ? 0 : defaultValue);
        return rv >= 0 ? new Integer(rv) : null;
    }

    /**
     * A null value is stored as 0, so setInt(k, null) followed by getInt(k, (Integer) null)
     * returns 0, not null. Store a negative number to read back null.
     */
    public static void setInt(String key, Integer value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value == null ? 0 : value);
        editor.commit();
    }

    public static void setString(String key, String value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void setBoolean(String key, boolean value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected static void setLong(String key, long value) {
        SharedPreferences settings = getSharedPreferences(Idm.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    protected static long getLong(String key, long defaultValue) {
        return getSharedPreferences(Idm.getContext()).getLong(key, defaultValue);
    }

    /**
     * Reads every entry of the preferences file called name, which is separate from "Preferences".
     * The cast is unchecked: a non-String value in that file shows up as ClassCastException only
     * where a caller reads it as a String.
     */
    protected static Map<String, String> getMap(String name) {
        SharedPreferences sp = Idm.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        return (Map<String, String>) sp.getAll();
    }

    /**
     * Adds or overwrites the given keys in file name and leaves other keys in place. A null map
     * writes nothing.
     */
    protected static void setMap(String name, Map<String, String> map) {
        SharedPreferences sp = Idm.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (map != null) {
            for (String key : map.keySet()) {
                editor.putString(key, map.get(key));
            }
            editor.commit();
        }
    }

    /**
     * Removes, in one commit, every key currently in file name; the keys are read first through
     * getMap on the same file.
     */
    protected static void removeMapData(String name) {
        SharedPreferences sp = Idm.getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Map<String, String> map = getMap(name);
        if (map != null) {
            for (String key : map.keySet()) {
                editor.remove(key);
            }
            editor.commit();
        }
    }

    public static String getAccessTokenData() {
        return getString(ACCESS_TOKEN, null);
    }

    public static void setAccessTokenData(String accessToken) {
        setString(ACCESS_TOKEN, accessToken);
    }

    public static String getAccessTokenType() {
        return getString(TOKEN_TYPE, null);
    }

    public static void setAccessTokenType(String accessTokenType) {
        setString(TOKEN_TYPE, accessTokenType);
    }

    /**
     * Expiry is kept as whatever string the caller stored; nothing here parses it.
     */
    public static String getAccessTokenExpiresIn() {
        return getString(ACCESS_TOKEN_EXPIRES_IN, null);
    }

    public static void setAccessTokenExpiresIn(String accessTokenExpiresIn) {
        setString(ACCESS_TOKEN_EXPIRES_IN, accessTokenExpiresIn);
    }

    public static String getRefreshTokenData() {
        return getString(REFRESH_TOKEN, null);
    }

    public static void setRefreshTokenData(String refreshToken) {
        setString(REFRESH_TOKEN, refreshToken);
    }

    public static String getMacAddress() {
        return getString(MAC_ADDR, null);
    }

    public static void setMacAddress(String macAddr) {
        setString(MAC_ADDR, macAddr);
    }

    /**
     * Returns false while the key is unset, and also when Idm has no context, because getBoolean
     * guards that case.
     */
    public static boolean isCloudLogin() {
        return getBoolean(IS_CLOUD_LOGIN, false);
    }

    public static void setCloudLogin(boolean isCloudLogin) {
        setBoolean(IS_CLOUD_LOGIN, isCloudLogin);
    }

    public static String getDeviceIpAddress() {
        return getString(DEVICE_IP_ADDRESS, null);
    }

    public static void setDeviceIpAddress(String deviceIpAddress) {
        setString(DEVICE_IP_ADDRESS, deviceIpAddress);
    }

    public static String getUuid() {
        return getString(UUID, null);
    }

    public static void setUuid(String uuid) {
        setString(UUID, uuid);
    }

}
