/*
 * Keeps one observer list per EventType and delivers notifications by posting to AppHolder's
 * main-thread Handler. notifyObservers can therefore be called from any thread, and observers run
 * later on the main thread. Registration and the snapshot taken at delivery share the instance
 * lock.
 */
package com.melnodex.video.event;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import app.core.base.AppHolder;

/**
 * Observers by event type; events and posted work run on the main thread.
 */
public class EventCenter {
    public interface EventListener extends Runnable {
    }

    private static final EventCenter instance = new EventCenter();
    private final Map<EventType, List<Object>> observers = new EnumMap<>(EventType.class);

    public static EventCenter getInstance() {
        return instance;
    }

    public synchronized void addObserver(EventType type, Object observer) {
        List<Object> list = observers.computeIfAbsent(type, t -> new ArrayList<>());
        // An observer already in the list, judged by equals, is not added again, so it is called
        // once per notification.
        if (!list.contains(observer)) {
            list.add(observer);
        }
    }

    public synchronized void removeObserver(EventType type, Object observer) {
        List<Object> list = observers.get(type);
        if (list != null) {
            list.remove(observer);
        }
    }

    public void post(EventListener listener) {
        AppHolder.getRuntime().getMainHandler().post(listener);
    }

    /**
     * Calls each observer of the type on the main thread.
     */
    @SuppressWarnings("unchecked")
    public <T> void notifyObservers(EventType type, Consumer<T> call) {
        post(new EventListener() {
            @Override
            public void run() {
                List<Object> list;
                synchronized (EventCenter.this) {
                    // The list is copied under the lock when the posted task runs. Observers may
                    // therefore add or remove themselves during delivery, and the set called is
                    // the one current at run time, not at notify time.
                    list = new ArrayList<>(observers.getOrDefault(type, new ArrayList<>()));
                }
                for (Object observer : list) {
                    // The cast is unchecked, so an observer of the wrong type throws
                    // ClassCastException here.
                    call.accept((T) observer);
                }
            }
        });
    }
}
