/*
 * Replaces PlatformHelper's native engine callbacks under Robolectric. Each call appends a short
 * tag to one static list, which the tests compare in call order.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the game engine's native callbacks, keeping what they were given. */
@Implements(PlatformHelper.class)
public class ShadowPlatformHelper {
    /**
     * It is static, so it keeps growing across tests until cleared. The copy-on-write list lets
     * callbacks from other threads add entries while a test reads it.
     */
    public static final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeLogoutCallback() {
        callbacks.add("logout");
    }

    @Implementation
    protected static void nativeRelogin() {
        callbacks.add("relogin");
    }

    @Implementation
    protected static void nativeLoginCallback(int result, String uid, String name, String token, String[] kv) {
        // Only the result is kept; uid, name, token and kv are dropped. A failed login with -1 is
        // recorded as "login -1".
        callbacks.add("login " + result);
    }
}
