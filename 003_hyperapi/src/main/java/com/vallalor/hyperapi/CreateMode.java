package com.vallalor.hyperapi;

import java.util.HashMap;
import java.util.Map;

/** Mode supplied to Connection constructor, indicating whether a database should be created, and how. */
public enum CreateMode {
    /** Open the (always pre-existing) database. Throws an exception if a database at the specified path does not exist. */
    NONE(0),
    /** Create a new database. Throws an exception if a database at the specified path already exists. */
    CREATE(1),
    /** Create a new database if one does not exist at the specified path, otherwise connects to the existing database. */
    CREATE_IF_NOT_EXISTS(2),
    /** Create a fresh new empty database, even if one already exists at the specified path. */
    CREATE_AND_REPLACE(3);

    /**
     * The enum constants are created before this static initializer runs, so values() is complete
     * here.
     */
    private static final Map<Integer, CreateMode> map = buildMap();

    private static Map<Integer, CreateMode> buildMap() {
        Map<Integer, CreateMode> map = new HashMap<Integer, CreateMode>();
        for (CreateMode type : CreateMode.values()) {
            map.put(type.value, type);
        }
        return map;
    }

    private final int value;
    private CreateMode(int value) { this.value = value; }
    /**
     * Returns null for a number that matches no mode.
     */
    static CreateMode valueOf(int value) { return map.get(value); }
    /**
     * This number is what hyper_connect receives.
     */
    int getValue() { return value; }
}
