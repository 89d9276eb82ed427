package com.melsania.statistics;

/**
 * One statistics value, held as text.
 */
public class StatisticsString {

    volatile String value = null;

    public void setValue(String value) {
        this.value = value;
    }
}
