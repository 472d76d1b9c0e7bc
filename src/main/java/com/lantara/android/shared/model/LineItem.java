/*
 * An immutable pair of label and formatted amount. The private constructor means rows are made
 * only through create.
 */
package com.lantara.android.shared.model;

/**
 * One row of a charges list: a label and its formatted amount.
 */
public class LineItem {
    private final String key;
    private final String value;

    private LineItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static LineItem create(String key, String value) {
        return new LineItem(key, value);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
