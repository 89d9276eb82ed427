package com.melsania.statistics;

import java.util.Hashtable;

/**
 * In-memory registry of the statistics components of this JVM. There is one central per JVM,
 * shared by every application and instance that asks for it.
 */
public class StatisticsCentral {

    private static StatisticsCentral central = null;

    private Hashtable components = new Hashtable();

    /**
     * The names say who asks; all callers get the same central.
     */
    public static synchronized StatisticsCentral getInstance(String application, String instance) {
        if (central == null) {
            central = new StatisticsCentral();
        }
        return central;
    }

    /**
     * Returns the component of this name, created on first use.
     */
    public synchronized StatisticsComponent getComponent(String name) {
        StatisticsComponent component = (StatisticsComponent) components.get(name);
        if (component == null) {
            component = new StatisticsComponent();
            components.put(name, component);
        }
        return component;
    }
}
