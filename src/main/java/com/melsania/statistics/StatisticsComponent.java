package com.melsania.statistics;

import java.util.Hashtable;

/**
 * A named group of statistics values.
 */
public class StatisticsComponent {

    private Hashtable strings = new Hashtable();

    /**
     * Returns the string value of this name, created on first use.
     */
    public synchronized StatisticsString newString(String name) {
        StatisticsString string = (StatisticsString) strings.get(name);
        if (string == null) {
            string = new StatisticsString();
            strings.put(name, string);
        }
        return string;
    }

    /**
     * Returns the value last set under this name, or null when none was.
     */
    public synchronized String getValue(String name) {
        StatisticsString string = (StatisticsString) strings.get(name);
        return (string == null) ? null : string.value;
    }
}
