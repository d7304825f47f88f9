package com.vallalor.hyperapi;

/**
 * The enumeration {@code Persistence} defines whether tables are retained or deleted
 * when the schema is detached or the connection to Hyper is closed.
 */
public enum Persistence {

    /**
     * Create a persistent table. The table will be in the database after calling detach or closing the connection.
     */
    PERMANENT(0),

    /**
     * Creates a temporary table.
     * The table will be removed from the database when calling detach or closing the connection.
     */
    TEMPORARY(1);

    private final int value;

    Persistence(int value) {
        this.value = value;
    }

    /**
     * Looks the constant up by ordinal, so declaration order must match value: PERMANENT 0,
     * TEMPORARY 1. Any other value throws ArrayIndexOutOfBoundsException.
     */
    static Persistence valueOf(int value) {
        return Persistence.values()[value];
    }

    int getValue() {
        return value;
    }
}
