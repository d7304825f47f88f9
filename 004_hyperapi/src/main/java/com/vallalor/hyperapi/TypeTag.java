package com.vallalor.hyperapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQL datatypes supported by the Hyper API.
 */
public enum TypeTag {
    /**
     * SQL: UNKNOWN
     */
    UNSUPPORTED(0),

    /**
     * SQL: BOOL, BOOLEAN
     */
    BOOL(1),

    /**
     * SQL: BIGINT (64-bit integer)
     */
    BIG_INT(2),

    /**
     * SQL: SMALLINT (16-bit integer)
     */
    SMALL_INT(3),

    /**
     * SQL: INT, INTEGER (32-bit integer)
     */
    INT(4),

    /**
     * SQL: NUMERIC
     */
    NUMERIC(5),

    /**
     * SQL: DOUBLE PRECISION
     */
    DOUBLE(6),

    /**
     * SQL: OID
     */
    OID(7),

    /**
     * SQL: BYTEA
     */
    BYTES(8),

    /**
     * SQL: TEXT
     */
    TEXT(9),

    /**
     * SQL: VARCHAR
     */
    VARCHAR(10),

    /**
     * SQL: CHAR
     */
    CHAR(11),

    /**
     * SQL: JSON
     */
    JSON(12),

    /**
     * SQL: DATE
     */
    DATE(13),

    /**
     * SQL: INTERVAL
     */
    INTERVAL(14),

    /**
     * SQL: TIME
     */
    TIME(15),

    /**
     * SQL: TIMESTAMP
     */
    TIMESTAMP(16),

    /**
     * SQL: TIMESTAMP WITH TIME ZONE
     */
    TIMESTAMP_TZ(17),

    /**
     * SQL: GEOGRAPHY
     */
    GEOGRAPHY(18),

    /**
     * SQL: FLOAT
     */
    FLOAT(19);

    /**
     * Explicit code, so reordering constants leaves the numbers unchanged.
     */
    private final int value;

    /**
     * Enum static fields run after all constants exist, so values() is fully populated here.
     */
    private static final Map<Integer, TypeTag> map = buildMap();

    private static Map<Integer, TypeTag> buildMap() {
        Map<Integer, TypeTag> map = new HashMap<>();

        for (TypeTag type : TypeTag.values()) {
            // Codes must stay unique, because a duplicate would silently replace the earlier
            // constant.
            map.put(type.value, type);
        }

        return map;
    }

    TypeTag(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code that no constant carries; callers must check before use.
     */
    static TypeTag valueOf(int value) {
        return map.get(value);
    }

    int getValue() {
        return value;
    }
}
