package org.cocos2dx.javascript;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Guards system API calls per scope: caches each scope's answer, and refuses the scopes that the
 * guard holds as blocked or disabled.
 */
public class ApiCallGuard {
    private static final Map<String, Object> cache = new HashMap<>();
    private static final Set<String> blocked = new HashSet<>();
    private static final Set<String> disabled = new HashSet<>();

    /**
     * Scopes are shared across the process, and every method locks the class.
     */
    public static synchronized Object getCached(String scope) {
        return cache.get(scope);
    }

    /**
     * Caches a non-null value for the scope and returns what it was given.
     */
    public static synchronized <T> T putCached(String scope, T value) {
        // Null is never stored, so a null from getCached means nothing is cached and the call is
        // made again.
        if (value != null) {
            cache.put(scope, value);
        }
        return value;
    }

    public static synchronized boolean isBlocked(String scope) {
        return blocked.contains(scope);
    }

    public static synchronized boolean isDisabled(String scope) {
        return disabled.contains(scope);
    }
}
