/*
 * Stand-in for the platform's security helpers: the form of a preference key.
 */
package com.landetia.platform.auth.util.client;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * "##DEMO:$$ORG:@@V:radar" and "color" give "##DEMO:$$ORG:@@V:radar:color".
     */
    public static String buildPreferenceKey(String prefix, String key) {
        return prefix + ':' + key;
    }
}
