/*
 * Converts between the integer category codes of the native library and these constants: valueOf
 * looks codes up in a map built once from values(), and getValue returns a constant's code.
 */
package com.vallalor.hyperapi;

import java.util.HashMap;
import java.util.Map;

/**
 * The general category of each SqlType.
 */
public enum TypeTag {
    UNSUPPORTED(0),
    BOOL(1),
    BIG_INT(2),
    SMALL_INT(3),
    INT(4),
    NUMERIC(5),
    DOUBLE(6),
    OID(7),
    BYTES(8),
    TEXT(9),
    VARCHAR(10),
    CHAR(11),
    JSON(12),
    DATE(13),
    INTERVAL(14),
    TIME(15),
    TIMESTAMP(16),
    TIMESTAMP_TZ(17),
    TABGEOGRAPHY(18),
    GEOGRAPHY(18),  // Same value as TABGEOGRAPHY
    FLOAT(19);

    private static final Map<Integer, TypeTag> map = buildMap();

    private static Map<Integer, TypeTag> buildMap() {
        final Map<Integer, TypeTag> map = new HashMap<Integer, TypeTag>();
        for (TypeTag type : values()) {
            // Later constants overwrite earlier ones with the same code, so code 18 maps to
            // GEOGRAPHY, never TABGEOGRAPHY.
            map.put(type.value, type);
        }
        return map;
    }

    private final int value;

    TypeTag(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code with no constant, such as 20.
     */
    static TypeTag valueOf(int value) {
        return map.get(value);
    }

    int getValue() {
        return value;
    }
}
