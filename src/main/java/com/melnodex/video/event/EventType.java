/*
 * Keys for EventCenter observer lists; MvCacheManager announces to OBSERVER_MVCACHE.
 */
package com.melnodex.video.event;

public enum EventType {
    OBSERVER_MVCACHE
}
